/*
 * Runs each contactless kernel wrapper from the pool (PayPass, PayWave, CUP, Amex and MIR) through
 * init, setTermParam and addApp from XML, preProcess with the amount, selectApplication with the
 * PPSE XML, and then preCvm. The CtlsData XML from preCvm reports the path, CVM and online
 * decision that decide planted in Terminal. Parameters are checked by reading them back through
 * each kernel's GetParam_Api or through Terminal's stored lists. Failures are injected with
 * Terminal.fail to check that a failing step makes a method return false or an empty string.
 */
package org.elreria.devices.Contactless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vanstone.Terminal;
import com.vanstone.l2.AMEX;
import com.vanstone.l2.AMEX_APPLIST;
import com.vanstone.l2.AMEX_TERM_PARAM;
import com.vanstone.l2.MIR;
import com.vanstone.l2.MIR_APPLIST;
import com.vanstone.l2.MIR_TERM_PARAM;
import com.vanstone.l2.PAYPASS_APPLIST;
import com.vanstone.l2.PAYPASS_TERM_PARAM;
import com.vanstone.l2.PAYWAVE_APPLIST;
import com.vanstone.l2.PAYWAVE_TERM_PARAM;
import com.vanstone.l2.PayPass;
import com.vanstone.l2.PayPassCB;
import com.vanstone.l2.PayWave;
import com.vanstone.l2.QUICS_APPLIST;
import com.vanstone.l2.QUICS_TERM_PARAM;
import com.vanstone.l2.qUICS;

import org.elreria.devices.SwcfDevicesPool;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class KernelsTest extends ContactlessTestBase {
    /**
     * A twelve-digit amount; preProcess is expected to leave it in Terminal.amount as six bytes,
     * so the hex of those bytes reads back as the same string.
     */
    private static final String AMOUNT = "000000001000";

    @Test
    public void payPassRunsFromXmlToCtlsData() {
        SwcfAisinoCtls_PayPass kernel = SwcfDevicesPool.getCtlsPayPass();
        assertTrue(kernel.init());
        // init must register the pool's callback with the kernel. Terminal keeps the registered
        // object by class, and assertSame checks that it is that very instance.
        assertSame(SwcfDevicesPool.getCallback(), Terminal.kept.get(PayPassCB.class));

        // One three-byte Capabilities value fills several fields. Its first byte, E0, becomes
        // CardDataInputCapability and its last byte, C8, becomes SecurityCapability, while the app
        // entry below takes the middle byte, F8, as CVMCapabilityCVM.
        String params = xml("ExCapability", "F000F0A001", "Capabilities", "E0F8C8");
        assertTrue(kernel.setTermParam(params));
        PAYPASS_TERM_PARAM prm = new PAYPASS_TERM_PARAM();
        PayPass.GetParam_Api(prm);
        assertEquals("F000F0A001", hex(prm.ExCapability, 5));
        assertEquals((byte) 0xE0, prm.CardDataInputCapability);
        assertEquals((byte) 0xC8, prm.SecurityCapability);

        assertTrue(kernel.addApp(xml("AID", "A0000000041010", "Version", "0002", "KernelID", "02", "KernelConfig", "20",
                "MagStripeAVN", "0001", "Capabilities", "E0F8C8", "CapabilitiesNoCVM", "E008C8",
                "TransLimitODCVM", "500000", "TransLimitNoODCVM", "100000", "CVMLimit", "100000", "FloorLimit", "0",
                "TACDenial", "0000000000", "TACOnline", "F45084800C", "TACDefault", "F45084800C", "uDOL", "9F6A04",
                "RiskManData", "6CFF000000000000")));
        // The first stored app entry. AidLen 7 is the fourteen hex digits of the AID halved, and
        // MagCVMCapabilityNoCVM takes the middle byte, 08, of CapabilitiesNoCVM E008C8.
        PAYPASS_APPLIST app = Terminal.list(PAYPASS_APPLIST.class).get(0);
        assertEquals(7, app.AidLen);
        assertEquals((byte) 0xF8, app.CVMCapabilityCVM);
        assertEquals((byte) 0x08, app.MagCVMCapabilityNoCVM);
        assertEquals(500000, app.TransLimitODCVM);
        // The three uDOL bytes are stored after a count byte, so 9F6A04 becomes 039F6A04.
        assertEquals("039F6A04", hex(app.uDOL, 4));

        assertEquals(0, kernel.preProcess(AMOUNT));
        assertEquals(AMOUNT, hex(Terminal.amount, 6));
        // ppseXml puts a card answer into Terminal and returns it as PPSE XML. selectApplication
        // must pass exactly that FCI on to the kernel, and selectedFci reads it back.
        assertTrue(kernel.selectApplication(ppseXml()));
        assertEquals(FCI, selectedFci());
        decide(1, 2, 1);
        // With path 1, CVM 2 and online 1 planted, preCvm reports the same three values, and the
        // PayPass flow must have reached CompleteTrans_Api.
        assertEquals(ctlsData(1, 2, 1), kernel.preCvm());
        assertTrue(Terminal.calls.contains("PayPass.CompleteTrans_Api"));

        // Once Terminal.fail marks SetParam_Api, the same parameters that passed above must make
        // setTermParam return false.
        Terminal.fail("PayPass.SetParam_Api", 1);
        assertFalse(kernel.setTermParam(params));
    }

    @Test
    public void payPassMagStripePathAlwaysGoesOnline() {
        decide(2, 3, 0);
        assertEquals(ctlsData(2, 3, 1), SwcfDevicesPool.getCtlsPayPass().preCvm());
        assertTrue(Terminal.calls.contains("PayPass.CompleteMSTrans_Api"));
        assertFalse(Terminal.calls.contains("PayPass.ProcRestrictions_Api"));
    }

    @Test
    public void payWaveRunsFromXmlToCtlsData() {
        SwcfAisinoCtls_PayWave kernel = SwcfDevicesPool.getCtlsPayWave();
        assertTrue(kernel.init());
        // CA_ and CB_ fields go to separate members. The read-back checks one value from each
        // group, so a swapped or shifted mapping shows. Limits are decimal, and TTQ values are hex
        // bytes.
        String params = xml("TTQ", "36004000", "CA_TTQ", "36004001", "CB_TTQ", "36004002",
                "CA_bFloorLimitCheck", "01", "CA_FloorLimit", "0", "CB_bFloorLimitCheck", "00", "CB_FloorLimit", "5000",
                "CA_bTransLimitCheck", "01", "CA_TransLimit", "100000", "CB_bTransLimitCheck", "01",
                "CB_TransLimit", "200000", "CA_bCVMLimitCheck", "01", "CA_CVMLimit", "30000",
                "CB_bCVMLimitCheck", "00", "CB_CVMLimit", "40000");
        assertTrue(kernel.setTermParam(params));
        PAYWAVE_TERM_PARAM prm = new PAYWAVE_TERM_PARAM();
        PayWave.PayWave_GetParam_Api(prm);
        assertEquals("36004002", hex(prm.CB_TTQ, 4));
        assertEquals(200000, prm.CB_TransLimit);
        assertEquals(1, prm.CA_bCVMLimitCheck);

        assertTrue(kernel.addApp(xml("AID", "A0000000031010", "TermFloorLimit", "0", "bFloorLimitCheck", "01",
                "FloorLimit", "0", "bTransLimitCheck", "01", "TransLimit", "100000", "bCVMLimitCheck", "01",
                "CVMLimit", "30000", "SelFlag", "00", "bStatusCheck", "00", "bZeroAmtCheck", "01",
                "ZeroAmtCheckOpt", "00", "bHasFloorLimit", "01", "bCLAppNotAllowed", "00", "TTQ", "36004000")));
        PAYWAVE_APPLIST app = Terminal.list(PAYWAVE_APPLIST.class).get(0);
        // hex(app.AID, app.AidLen) checks both the AID bytes and that AidLen matches them.
        assertEquals("A0000000031010", hex(app.AID, app.AidLen));
        assertEquals(30000, app.CVMLimit);

        assertEquals(0, kernel.preProcess(AMOUNT));
        assertEquals(AMOUNT, hex(Terminal.amount, 6));
        assertTrue(kernel.selectApplication(ppseXml()));
        assertEquals(FCI, selectedFci());
        decide(1, 1, 1);
        assertEquals(ctlsData(1, 1, 1), kernel.preCvm());

        Terminal.fail("PayWave.PayWave_SetParam_Api", 1);
        assertFalse(kernel.setTermParam(params));
    }

    @Test
    public void cupRunsFromXmlToCtlsDataOnPathOne() {
        SwcfAisinoCtls_CUP kernel = SwcfDevicesPool.getCtlsCUP();
        assertTrue(kernel.init());
        // Flags such as bSurportSM arrive as two hex digits and are stored as numbers, so 01 reads
        // back as 1.
        String params = xml("Capability", "E0E1C8", "ExCapability", "6000F0A001", "TTQ", "36000000",
                "bCheckBlacklist", "01", "ForceOnline", "00", "GetDataPIN", "01", "bSupportAccTypeSel", "00",
                "TermIsSupEct", "00", "bSurportSM", "01", "bNotSurportCVM", "00", "EnAutoSel", "01");
        assertTrue(kernel.setTermParam(params));
        QUICS_TERM_PARAM prm = new QUICS_TERM_PARAM();
        qUICS.GetParam_Api(prm);
        assertEquals("E0E1C8", hex(prm.Capability, 3));
        assertEquals(1, prm.bSurportSM);

        assertTrue(kernel.addApp(xml("AID", "A000000333010101", "Version", "00000030", "SelFlag", "00",
                "bStatusCheck", "00", "bHasFloorLimit", "01", "TermFloorLimit", "0", "TransLimit", "100000",
                "CVMLimit", "30000", "FloorLimit", "0", "priority", "01")));
        QUICS_APPLIST app = Terminal.list(QUICS_APPLIST.class).get(0);
        // AidLen is 8 for the sixteen-digit AID. Only the last four digits of the eight-digit
        // Version fit the two-byte field, so 00000030 reads back as 0030.
        assertEquals(8, app.AidLen);
        assertEquals("0030", hex(app.Version, 2));

        assertEquals(0, kernel.preProcess(AMOUNT));
        assertEquals(AMOUNT, hex(Terminal.amount, 6));
        assertTrue(kernel.selectApplication(ppseXml()));
        assertEquals(FCI, selectedFci());
        decide(3, 2, 1);
        // The kernel's path 3 comes back as path 1 in CtlsData, while CVM and online pass through
        // unchanged.
        assertEquals(ctlsData(1, 2, 1), kernel.preCvm());

        Terminal.fail("qUICS.SetParam_Api", 1);
        assertFalse(kernel.setTermParam(params));
    }

    @Test
    public void amexRunsFromXmlToCtlsData() {
        SwcfAisinoCtls_Amex kernel = SwcfDevicesPool.getCtlsAmex();
        assertTrue(kernel.init());
        String params = xml("ClCapbilities", "C3", "EnhancedClCapbilities", "D8E00000",
                "TermCapability", "E0E8C8", "Checked", "01", "FloorLimit", "0", "CLTransLimit", "100000",
                "CVMLimit", "30000", "CheckBlacklist", "00", "ForceOnline", "00", "DelayedAuthFlag", "00",
                "MagStripeOnlyFlag", "00");
        assertTrue(kernel.setTermParam(params));
        AMEX_TERM_PARAM prm = new AMEX_TERM_PARAM();
        AMEX.GetParam_Api(prm);
        assertEquals((byte) 0xC3, prm.ClCapbilities);
        // The CLTransLimit parameter lands inside the nested DynDefultLimt structure, not at the
        // top level of AMEX_TERM_PARAM.
        assertEquals(100000, prm.DynDefultLimt.CLTransLimit);

        assertTrue(kernel.addApp(xml("AID", "A00000002501", "Version", "0001", "KernelID", "04", "KernelConfig", "00",
                "TACDenial", "0000000000", "TACOnline", "C800000000", "TACDefault", "C800000000",
                "TransLimitCheck", "01", "CVMLimitCheck", "01", "FloorLimitCheck", "01", "TermFloorLimit", "0",
                "CVMLimit", "30000", "FloorLimit", "0", "CLTransLimit", "100000")));
        AMEX_APPLIST app = Terminal.list(AMEX_APPLIST.class).get(0);
        assertEquals("C800000000", hex(app.TACOnline, 5));
        assertEquals(100000, app.CLTransLimit);

        assertEquals(0, kernel.preProcess(AMOUNT));
        assertEquals(AMOUNT, hex(Terminal.amount, 6));
        assertTrue(kernel.selectApplication(ppseXml()));
        assertEquals(FCI, selectedFci());
        decide(1, 0, 1);
        assertEquals(ctlsData(1, 0, 1), kernel.preCvm());

        Terminal.fail("AMEX.SetParam_Api", 1);
        assertFalse(kernel.setTermParam(params));
    }

    @Test
    public void mirRunsFromXmlToCtlsDataAndChangesDF55() {
        SwcfAisinoCtls_MIR kernel = SwcfDevicesPool.getCtlsMIR();
        assertTrue(kernel.init());
        // ForceOnline is empty on purpose; setTermParam must still succeed, so an empty tag is not
        // treated as an error.
        String params = xml("CheckBlacklist", "01", "ForceOnline", "", "DelayedAuthFlag", "00",
                "TermCapability", "E0F8C8", "TPMCap", "1234", "DETagList", "9F02");
        assertTrue(kernel.setTermParam(params));
        // changeSecondByteDF55 replaces only the second byte of TPMCap: 1234 with AB gives 12AB,
        // and the first byte stays.
        kernel.changeSecondByteDF55("AB");
        MIR_TERM_PARAM prm = new MIR_TERM_PARAM();
        MIR.GetParam_Api(prm);
        assertEquals("12AB", hex(prm.TPMCap, 2));
        assertEquals("E0F8C8", hex(prm.TermCapability, 3));

        assertTrue(kernel.addApp(xml("AID", "A0000006581010", "Version", "0100", "KernelID", "81",
                "TACDenial", "0000000000", "TACOnline", "F470C49800", "TACDefault", "F470C49800",
                "FloorLimitCheck", "01", "CLCDCVMTransLimitCheck", "01", "CLNOCDCVMTransLimitCheck", "01",
                "NoCVMLimit", "100000", "FloorLimit", "0", "CLCDCVM_TransLimit", "500000",
                "CLNOCDCVM_TransLimit", "100000")));
        MIR_APPLIST app = Terminal.list(MIR_APPLIST.class).get(0);
        assertEquals((byte) 0x81, app.KernelID);
        assertEquals(500000, app.CLCDCVM_TransLimit);

        assertEquals(0, kernel.preProcess(AMOUNT));
        assertEquals(AMOUNT, hex(Terminal.amount, 6));
        // Unlike the other kernels, MIR gets its planted decision before selectApplication is
        // called.
        decide(4, 1, 0);
        assertTrue(kernel.selectApplication(ppseXml()));
        assertEquals(FCI, selectedFci());
        // needOnline 0 passes through here, unlike on the PayPass magnetic stripe path, which
        // reports 1.
        assertEquals(ctlsData(4, 1, 0), kernel.preCvm());

        Terminal.fail("MIR.SetParam_Api", 1);
        assertFalse(kernel.setTermParam(params));
    }

    @Test
    public void mirRetriesInitWithReselectionAndGoesOnWhenActionAnalysisFails() {
        SwcfAisinoCtls_MIR kernel = SwcfDevicesPool.getCtlsMIR();
        decide(4, 1, 0);
        kernel.selectApplication(ppseXml());
        Terminal.calls.clear();
        // With InitApp_Api failing, preCvm gives up with an empty string after five rounds. Each
        // round is a reselection plus another init, so both calls are counted five times.
        Terminal.fail("MIR.InitApp_Api", 1);
        assertEquals("", kernel.preCvm());
        assertEquals(5, Collections.frequency(Terminal.calls, "MIR.InitApp_Api"));
        assertEquals(5, Collections.frequency(Terminal.calls, "MIR.SelectApp_Api"));

        Terminal.calls.clear();
        // Once SelectApp_Api fails too, the recorded calls show a single init, then five selection
        // attempts, and then the empty string.
        Terminal.fail("MIR.SelectApp_Api", 1);
        assertEquals("", kernel.preCvm());
        assertEquals(Arrays.asList("MIR.InitApp_Api", "MIR.SelectApp_Api", "MIR.SelectApp_Api", "MIR.SelectApp_Api",
                "MIR.SelectApp_Api", "MIR.SelectApp_Api"), Terminal.calls);

        // Terminal is reset and the card selected again, so the failures injected above do not
        // carry into the last case.
        Terminal.reset();
        decide(4, 1, 0);
        kernel.selectApplication(ppseXml());
        Terminal.fail("MIR.TermActAnalyse_Api", 1);
        // A failing TermActAnalyse_Api does not end the MIR flow. preCvm still returns CtlsData,
        // with needOnline reported as 9 instead of the planted 0.
        assertEquals(ctlsData(4, 1, 9), kernel.preCvm());
    }

    @Test
    public void aFailingKernelStepEndsTheFlow() {
        decide(1, 1, 1);
        // One failing step is marked for each kernel, each at a different stage of its flow. All
        // are marked before any kernel runs, so each preCvm meets the failure set for its own
        // kernel.
        String[] steps = {"PayPass.CompleteTrans_Api", "PayWave.PayWave_OfflineDataAuth_Api",
                "qUICS.VerifyCardholder_Api", "AMEX.RiskManagement_Api", "MIR.ReadAppData_Api"};
        for (String step : steps) Terminal.fail(step, 1);
        assertEquals("", SwcfDevicesPool.getCtlsPayPass().preCvm());
        assertEquals("", SwcfDevicesPool.getCtlsPayWave().preCvm());
        assertEquals("", SwcfDevicesPool.getCtlsCUP().preCvm());
        assertEquals("", SwcfDevicesPool.getCtlsAmex().preCvm());
        // Only MIR is given a selection before preCvm, as in the other MIR tests.
        SwcfDevicesPool.getCtlsMIR().selectApplication(ppseXml());
        assertEquals("", SwcfDevicesPool.getCtlsMIR().preCvm());

        Terminal.fail("PayPass.Init_Api", 1);
        Terminal.fail("AMEX.SelectApp_Api", 1);
        assertFalse(SwcfDevicesPool.getCtlsPayPass().init());
        assertFalse(SwcfDevicesPool.getCtlsAmex().selectApplication(ppseXml()));
        // A PPSE XML that holds only retCode, with no FCI, must make selectApplication return
        // false.
        assertFalse(SwcfDevicesPool.getCtlsCUP().selectApplication("<PPSE><retCode>0</retCode></PPSE>"));
    }
}
