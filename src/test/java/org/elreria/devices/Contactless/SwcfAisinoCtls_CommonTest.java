/*
 * Feeds terminal parameters, CA public keys, and PPSE and TLV requests to the shared contactless
 * part, SwcfAisinoCtls_Common. It checks what reaches Terminal and what comes back as XML or hex.
 * Empty, missing and failing input are each checked for the result they must give.
 */
package org.elreria.devices.Contactless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.vanstone.Terminal;
import com.vanstone.l2.COMMON_TERMINAL_PARAM;
import com.vanstone.l2.Common;
import com.vanstone.l2.EMV_CAPK;

import org.elreria.devices.SwcfDevicesPool;
import org.elreria.devices.SwcfUtils;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SwcfAisinoCtls_CommonTest extends ContactlessTestBase {
    /**
     * Tag and value pairs in the order that xml expects. JUnit builds a new test object for each
     * test, so the edits to this array below do not leak into other tests.
     */
    private final String[] params = {"MerchName", "CORNER SHOP", "MerchCateCode", "5411", "MerchId", "123456789012345",
            "TermId", "TERM0001", "TerminalType", "22", "TransCurrExp", "02", "ReferCurrExp", "02",
            "ReferCurrCode", "0643", "CountryCode", "0643", "TransCurrCode", "0810", "ReferCurrCon", "1000",
            "AcquierId", "000001", "TransType", "00"};

    @Test
    public void terminalParametersFromXmlReachTheKernel() {
        SwcfAisinoCtls_Common common = SwcfDevicesPool.getCtlsCommon();
        assertTrue(common.SetTerminalParams(xml(params)));
        COMMON_TERMINAL_PARAM prm = new COMMON_TERMINAL_PARAM();
        Common.GetParam_Api(prm);
        assertEquals("CORNER SHOP", new String(prm.MerchName).trim());
        // Codes such as MerchCateCode, TransCurrCode and TerminalType are stored as hex, while
        // ReferCurrCon is a decimal number. So 5411 becomes two bytes, 22 becomes 0x22 and 1000
        // stays one thousand.
        assertEquals("5411", hex(prm.MerchCateCode, 2));
        assertEquals(0x22, prm.TerminalType);
        assertEquals("0810", hex(prm.TransCurrCode, 2));
        assertEquals(1000, prm.ReferCurrCon);

        // Dropping the last pair, TransType, must fail before the kernel is called, so
        // SetParam_Api is still counted once, from the first call only.
        assertFalse(common.SetTerminalParams(xml(Arrays.copyOf(params, params.length - 2))));
        assertEquals(1, Collections.frequency(Terminal.calls, "Common.SetParam_Api"));

        // Index 9 holds the TerminalType value and index 21 the ReferCurrCon value. The empty
        // TerminalType keeps the earlier 0x22, while ReferCurrCon changes to 2000.
        params[9] = "";
        params[21] = "2000";
        assertTrue(common.SetTerminalParams(xml(params)));
        Common.GetParam_Api(prm);
        assertEquals(0x22, prm.TerminalType);
        assertEquals(2000, prm.ReferCurrCon);

        Terminal.fail("Common.SetParam_Api", 1);
        assertFalse(common.SetTerminalParams(xml(params)));
    }

    @Test
    public void capksFromXmlReplaceTheStoredKeys() {
        SwcfAisinoCtls_Common common = SwcfDevicesPool.getCtlsCommon();
        String capks = "<CAPKs>" + capk("A000000003", "03") + capk("A00000000401", "03")
                + capk("A000000004", "0000010001") + "</CAPKs>";
        // Adding the same three keys twice still leaves two stored, so a call replaces the stored
        // keys instead of adding to them. The key whose RID has six bytes is not among those
        // stored.
        assertTrue(common.AddCapks(capks));
        assertTrue(common.AddCapks(capks));

        List<EMV_CAPK> stored = Terminal.list(EMV_CAPK.class);
        assertEquals(2, stored.size());
        assertEquals("A000000003", hex(stored.get(0).RID, 5));
        // ModulLen counts the four bytes of A1B2C3D4. Leading zero bytes are dropped from the
        // exponent, so 0000010001 is stored as the three bytes 010001, and 03 is stored as one
        // byte.
        assertEquals(4, stored.get(0).ModulLen);
        assertEquals(1, stored.get(0).ExponentLen);
        assertEquals(3, stored.get(1).ExponentLen);
        assertEquals("010001", hex(stored.get(1).Exponent, 3));

        // A key with only a RID makes AddCapks return false and leaves the two stored keys in
        // place.
        assertFalse(common.AddCapks("<CAPKs><CAPK><RID>A000000005</RID></CAPK></CAPKs>"));
        assertEquals(2, Terminal.list(EMV_CAPK.class).size());
    }

    @Test
    public void readerOpensDetectsTheCardAndCloses() {
        SwcfAisinoCtls_Common common = SwcfDevicesPool.getCtlsCommon();
        assertTrue(common.openReader());
        // With no card set in Terminal, detectCard returns nonzero; once a card's bytes are set,
        // it returns 0.
        assertNotEquals(0, common.detectCard());
        Terminal.ctlsCard = SwcfUtils.hexStringToByteArray("04A1B2C3");
        assertEquals(0, common.detectCard());
        assertTrue(common.setIcCardType());
        assertTrue(common.closeReader());

        Terminal.fail("PiccApi.PiccOpen_Api", 1);
        assertFalse(common.openReader());
    }

    @Test
    public void ppseAndTlvComeBackAsXmlAndHex() {
        // The PPSE XML carries retCode, SW, and the FCI with its length in bytes; the 36 hex
        // digits of FCI give 18.
        assertEquals("<PPSE><retCode>0</retCode><SW>9000</SW><FCITemplateLen>18</FCITemplateLen><FCITemplate>"
                + FCI + "</FCITemplate></PPSE>", ppseXml());
        Terminal.tlv.put(0x9F26, SwcfUtils.hexStringToByteArray("1122334455667788"));
        SwcfAisinoCtls_Common common = SwcfDevicesPool.getCtlsCommon();
        assertEquals("1122334455667788", common.getTLV(0x9F26));

        // When SelectPPSE_Api or GetTLV_Api fails, the methods return an empty string instead of
        // XML or hex.
        Terminal.fail("Common.SelectPPSE_Api", 1);
        Terminal.fail("Common.GetTLV_Api", 1);
        assertEquals("", common.selectPPSE());
        assertEquals("", common.getTLV(0x9F26));
    }

    private static String capk(String rid, String exponent) {
        return element("CAPK", "RID", rid, "KeyID", "92", "HashInd", "01", "ArithInd", "01", "Modul", "A1B2C3D4",
                "Exponent", exponent, "ExpDate", "251231", "CheckSum", "00112233445566778899AABBCCDDEEFF00112233");
    }
}
