/*
 * Drives a contactless MasterCard kernel (the static PayPass API) from XML strings and turns each
 * step's kernel return code into a boolean, an int or an XML reply. init sets the kernel up first;
 * setTermParam and addApp then parse their XML into string holders, convert hex and number text
 * into the kernel's structures and submit them. For each transaction, preProcess passes the
 * amount, selectApplication passes a PPSE result given as XML, and preCvm runs the remaining
 * kernel steps and returns an XML summary. Between steps, state lives inside the PayPass library,
 * not in this object.
 */
package org.elreria.devices.Contactless;

import android.content.Context;

import com.vanstone.l2.COMMON_PPSE_STATUS;
import com.vanstone.l2.PAYPASS_APPLIST;
import com.vanstone.l2.PAYPASS_TERM_PARAM;
import com.vanstone.l2.PayPass;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elreria.devices.SwcfAisinoBeeper;
import org.elreria.devices.SwcfDevicesPool;
import org.elreria.devices.SwcfUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SwcfAisinoCtls_PayPass {
    /**
     * Stored by the constructor; no shown method reads it.
     */
    private Context     mContext;

    // Конструктор класса
    public SwcfAisinoCtls_PayPass(Context context) {
        this.mContext = context;
    }

    // Инициализация модуля
    boolean init() {
        // Succeeds only when Init_Api returns 0. Only then does it register the shared callback
        // from SwcfDevicesPool and call ClearApp_Api, so applications are added with addApp after
        // this call.
        boolean resBoolean = true;
        int iRes = PayPass.Init_Api();
        if(iRes != 0) {
            resBoolean = false;
        } else {
            PayPass.setCallback(SwcfDevicesPool.getCallback());
            PayPass.ClearApp_Api();
        }
        return resBoolean;
    }

    // Фабрика разбора XML без DTD и внешних сущностей
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        // Each parse below builds a new factory from here. It first asks for the parser feature
        // that rejects any DOCTYPE declaration; if setFeature throws because the parser lacks it,
        // the fallback turns off entity reference expansion instead.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ex) {
            dbf.setExpandEntityReferences(false);
        }
        return dbf;
    }

    // Параметры терминала в строковом виде
    private class STRING_SET_PARMS {
        /**
         * Raw hex text of the two terminal parameter tags, held before conversion.
         */
        String   ExCapability;
        String   Capabilities;
    }

    // Получение параметров из XML
    private boolean getParmsFromXML(String xml, STRING_SET_PARMS stParms) {
        // Reads the first ExCapability and Capabilities elements found anywhere under the root, so
        // both tags are required. A missing tag makes item(0) null, and the NullPointerException
        // is logged and caught like malformed XML, giving false; stParms may then be partly
        // filled.
        boolean bResult = false;
        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));

            Element root = doc.getDocumentElement();
            stParms.ExCapability = root.getElementsByTagName("ExCapability").item(0).getTextContent();
            stParms.Capabilities = root.getElementsByTagName("Capabilities").item(0).getTextContent();
            bResult = true;
        } catch (Exception ex) {
            SwcfUtils.LogString("Exception:", ex.toString());
        }
        return bResult;
    }

    // Протокол применяемых параметров
    private void logTermParam(PAYPASS_TERM_PARAM prm) {
        // Writes the listed fields of prm to the log through SwcfUtils, one line per field.
        SwcfUtils.LogString("MasterCard", "Set parameters:");
        SwcfUtils.LogByte("SecurityCapability", prm.SecurityCapability);
        SwcfUtils.LogByte("CardDataInputCapability", prm.CardDataInputCapability);
        SwcfUtils.LogBytes("ExCapability", prm.ExCapability);
        SwcfUtils.LogByte("TransCategoryCode", prm.TransCategoryCode);
        SwcfUtils.LogByte("MaxTornTransNum", prm.MaxTornTransNum);
        SwcfUtils.LogBytes("MaxTornTransTime", prm.MaxTornTransTime);
        SwcfUtils.LogBytes("MessageHoldTime", prm.MessageHoldTime);
        SwcfUtils.LogByte("ReadBalanceBeforeGenAC", prm.ReadBalanceBeforeGenAC);
        SwcfUtils.LogByte("ReadBalanceBeforeGenAC", prm.ReadBalanceBeforeGenAC);
        SwcfUtils.LogBytes("MerchantCustomData", prm.MerchantCustomData);
        SwcfUtils.LogBytes("ExpRRTCAPDU", prm.ExpRRTCAPDU);
        SwcfUtils.LogBytes("ExpRRTRAPDU", prm.ExpRRTRAPDU);
        SwcfUtils.LogBytes("MinRRTGrace", prm.MinRRTGrace);
        SwcfUtils.LogBytes("MaxRRTGrace", prm.MaxRRTGrace);
        SwcfUtils.LogByte("RRTThresholdM", prm.RRTThresholdM);
        SwcfUtils.LogBytes("RRTThresholdA", prm.RRTThresholdA);
        SwcfUtils.LogByte("AccountType", prm.AccountType);
        SwcfUtils.LogBytes("BalanceBG", prm.BalanceBG);
        SwcfUtils.LogBytes("BalanceAG", prm.BalanceAG);
    }

    // Установка параметров терминала
    public boolean setTermParam(final String xml) {
        // Starts from the kernel's current values via GetParam_Api and overwrites only
        // ExCapability and two capability bytes, so all other fields keep what the kernel already
        // had.
        boolean bResult = false;
        STRING_SET_PARMS stParms = new STRING_SET_PARMS();
        if(getParmsFromXML(xml, stParms)) {
            PAYPASS_TERM_PARAM prm = new PAYPASS_TERM_PARAM();
            PayPass.GetParam_Api(prm);
            SwcfUtils.setHexStrToByteArrayField(stParms.ExCapability, prm.ExCapability);
            // An empty or missing Capabilities value leaves both capability bytes as read from the
            // kernel.
            if (stParms.Capabilities != null && !stParms.Capabilities.isEmpty()) {
                byte[] bCapabilities = SwcfUtils.hexStringToByteArray(stParms.Capabilities);
                // Uses decoded byte 0 for card data input and byte 2 for security, skipping byte
                // 1; e.g. bytes E0 F8 C8 give 0xE0 and 0xC8. Fewer than three decoded bytes throw
                // ArrayIndexOutOfBoundsException, which this method does not catch.
                prm.CardDataInputCapability = bCapabilities[0];
                prm.SecurityCapability = bCapabilities[2];
            }
            // True only when SetParam_Api returns 0.
            bResult = PayPass.SetParam_Api(prm) == 0;
        }
        return bResult;
    }

    // Данные приложения в строковом виде
    private class STRING_ADD_APP {
        /**
         * Raw text of each application tag, converted later in addApp.
         */
        String AID;
        String Version;
        String KernelID;
        String KernelConfig;
        String MagStripeAVN;
        String Capabilities;
        String CapabilitiesNoCVM;
        String TransLimitODCVM;
        String TransLimitNoODCVM;
        String CVMLimit;
        String FloorLimit;
        String TACDenial;
        String TACOnline;
        String TACDefault;
        String uDOL;
        String RiskManData;
    }

    // Получение данных приложения из XML
    private boolean getAppFromXML(String xml, STRING_ADD_APP stApp) {
        // All sixteen tags must be present, because each one is read with item(0) and a missing
        // one throws inside the try. An exception here is logged and gives false. An empty element
        // yields "" rather than null.
        boolean bResult = false;
        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));

            Element root = doc.getDocumentElement();
            stApp.AID = root.getElementsByTagName("AID").item(0).getTextContent();
            stApp.Version = root.getElementsByTagName("Version").item(0).getTextContent();
            stApp.KernelID = root.getElementsByTagName("KernelID").item(0).getTextContent();
            stApp.KernelConfig = root.getElementsByTagName("KernelConfig").item(0).getTextContent();
            stApp.MagStripeAVN = root.getElementsByTagName("MagStripeAVN").item(0).getTextContent();
            stApp.Capabilities = root.getElementsByTagName("Capabilities").item(0).getTextContent();
            stApp.CapabilitiesNoCVM = root.getElementsByTagName("CapabilitiesNoCVM").item(0).getTextContent();
            stApp.TransLimitODCVM = root.getElementsByTagName("TransLimitODCVM").item(0).getTextContent();
            stApp.TransLimitNoODCVM = root.getElementsByTagName("TransLimitNoODCVM").item(0).getTextContent();
            stApp.CVMLimit = root.getElementsByTagName("CVMLimit").item(0).getTextContent();
            stApp.FloorLimit = root.getElementsByTagName("FloorLimit").item(0).getTextContent();
            stApp.TACDenial = root.getElementsByTagName("TACDenial").item(0).getTextContent();
            stApp.TACOnline = root.getElementsByTagName("TACOnline").item(0).getTextContent();
            stApp.TACDefault = root.getElementsByTagName("TACDefault").item(0).getTextContent();
            stApp.uDOL = root.getElementsByTagName("uDOL").item(0).getTextContent();
            stApp.RiskManData = root.getElementsByTagName("RiskManData").item(0).getTextContent();
            bResult = true;
        } catch (Exception ex) {
            SwcfUtils.LogString("Exception:", ex.toString());
        }
        return bResult;
    }

    // Протокол применяемого приложения
    private void logAddApp(PAYPASS_APPLIST app) {
        // Logs each application field before or after it is handed to the kernel.
        SwcfUtils.LogString("MasterCard", "Add application:");
        SwcfUtils.LogByte("AidLen", app.AidLen);
        SwcfUtils.LogBytes("AID", app.AID);
        SwcfUtils.LogBytes("Version", app.Version);
        SwcfUtils.LogBytes("MagStripeAVN", app.MagStripeAVN);
        SwcfUtils.LogBytes("RiskManData", app.RiskManData);
        SwcfUtils.LogByte("KernelID", app.KernelID);
        SwcfUtils.LogByte("KernelConfig", app.KernelConfig);
        SwcfUtils.LogByte("CVMCapabilityCVM", app.CVMCapabilityCVM);
        SwcfUtils.LogByte("MagCVMCapabilityCVM", app.MagCVMCapabilityCVM);
        SwcfUtils.LogByte("CVMCapabilityNoCVM", app.CVMCapabilityNoCVM);
        SwcfUtils.LogByte("MagCVMCapabilityNoCVM", app.MagCVMCapabilityNoCVM);
        SwcfUtils.LogInt("TransLimitODCVM", app.TransLimitODCVM);
        SwcfUtils.LogInt("TransLimitNoODCVM", app.TransLimitNoODCVM);
        SwcfUtils.LogInt("CVMLimit", app.CVMLimit);
        SwcfUtils.LogInt("FloorLimit", app.FloorLimit);
        SwcfUtils.LogBytes("TACDenial", app.TACDenial);
        SwcfUtils.LogBytes("TACOnline", app.TACOnline);
        SwcfUtils.LogBytes("TACDefault", app.TACDefault);
        SwcfUtils.LogBytes("uDOL", app.uDOL);
    }

    // Подготовка приложения для работы
    public boolean addApp(final String xml) {
        // Unlike setTermParam, this builds a new PAYPASS_APPLIST rather than reading one from the
        // kernel, so any field not set below keeps the structure's defaults.
        boolean bResult = false;
        STRING_ADD_APP stApp = new STRING_ADD_APP();
        if(getAppFromXML(xml, stApp)) {
            PAYPASS_APPLIST app = new PAYPASS_APPLIST();
            // Two hex characters make one byte: "A0000000041010" has 14 characters, giving AidLen
            // 7. An odd length is truncated, so 15 characters also give 7.
            app.AidLen = (byte)(stApp.AID.length() / 2);
            SwcfUtils.setHexStrToByteArrayField(stApp.AID, app.AID);
            // A Version shorter than four characters leaves app.Version untouched. Otherwise the
            // field is filled from getLastBytes(Version, 4).
            if(stApp.Version.length() >= 4) SwcfUtils.setHexStrToByteArrayField(SwcfUtils.getLastBytes(stApp.Version, 4), app.Version);
            SwcfUtils.setHexStrToByteArrayField(stApp.MagStripeAVN, app.MagStripeAVN);
            SwcfUtils.setHexStrToByteArrayField(stApp.RiskManData, app.RiskManData);
            // The current field value is passed in, and the helper's return value is assigned
            // back.
            app.KernelID = SwcfUtils.setHexStrToByteField(stApp.KernelID, app.KernelID);
            app.KernelConfig = SwcfUtils.setHexStrToByteField(stApp.KernelConfig, app.KernelConfig);

            // Only decoded byte 1 is used, and the same byte goes to both the CVM and the
            // magnetic-stripe CVM field; e.g. E0 F8 C8 sets both to 0xF8. An empty string leaves
            // both fields at their defaults.
            if(stApp.Capabilities != null && !stApp.Capabilities.isEmpty()) {
                byte[] bCapabilities = SwcfUtils.hexStringToByteArray(stApp.Capabilities);
                app.CVMCapabilityCVM = bCapabilities[1];
                app.MagCVMCapabilityCVM = bCapabilities[1];
            }

            // Same rule for the no-CVM pair: byte 1 of CapabilitiesNoCVM fills both fields.
            if(stApp.CapabilitiesNoCVM != null && !stApp.CapabilitiesNoCVM.isEmpty()) {
                byte[] bCapabilitiesNoCVM = SwcfUtils.hexStringToByteArray(stApp.CapabilitiesNoCVM);
                app.CVMCapabilityNoCVM = bCapabilitiesNoCVM[1];
                app.MagCVMCapabilityNoCVM = bCapabilitiesNoCVM[1];
            }

            // Limit text is converted by setStrToIntField, with the current value passed in and
            // the result assigned back, the same pattern as the byte fields.
            app.TransLimitODCVM = SwcfUtils.setStrToIntField(stApp.TransLimitODCVM, app.TransLimitODCVM);
            app.TransLimitNoODCVM = SwcfUtils.setStrToIntField(stApp.TransLimitNoODCVM, app.TransLimitNoODCVM);
            app.CVMLimit = SwcfUtils.setStrToIntField(stApp.CVMLimit, app.CVMLimit);
            app.FloorLimit = SwcfUtils.setStrToIntField(stApp.FloorLimit, app.FloorLimit);
            SwcfUtils.setHexStrToByteArrayField(stApp.TACDenial, app.TACDenial);
            SwcfUtils.setHexStrToByteArrayField(stApp.TACOnline, app.TACOnline);
            SwcfUtils.setHexStrToByteArrayField(stApp.TACDefault, app.TACDefault);
            if(stApp.uDOL != null && !stApp.uDOL.isEmpty()) {
                // Первый байт - длина uDOL, далее сами данные
                byte[] b_uDOL = SwcfUtils.hexStringToByteArray(stApp.uDOL);
                // For example, "9F6A04" decodes to three bytes, so app.uDOL becomes 03 9F 6A 04.
                // app.uDOL must hold length plus one bytes or arraycopy throws, and nothing here
                // catches it.
                app.uDOL[0] = (byte)b_uDOL.length;
                System.arraycopy(b_uDOL, 0, app.uDOL, 1, b_uDOL.length);
            }

            // True only when AddApp_Api returns 0; a failed parse skips the kernel call entirely.
            int iRes = PayPass.AddApp_Api(app);
            if(iRes == 0) {
                bResult = true;
            }
        }
        return bResult;
    }

    // Предварительная обработка
    public int preProcess(final String authAmount) {
        // The amount hex string is written into a fixed 6-byte buffer. The kernel's return code is
        // passed back unchanged, with null as the second argument.
        byte[] bAuthAmount = new byte[6];
        SwcfUtils.setHexStrToByteArrayField(authAmount, bAuthAmount);
        return PayPass.PreProcess_Api(bAuthAmount, null);
    }

    // Протокол PPSE
    private void logPPSE(COMMON_PPSE_STATUS ppse) {
        // Logs the PPSE status fields that are passed to SelectApp_Api.
        SwcfUtils.LogString("COMMON_PPSE_STATUS", "PayPass:");
        SwcfUtils.LogInt("retCode", ppse.retCode);
        SwcfUtils.LogBytes("SW", ppse.SW);
        SwcfUtils.LogInt("FCITemplateLen", ppse.FCITemplateLen);
        SwcfUtils.LogBytes("FCITemplate", ppse.FCITemplate);
    }

    // Выбор приложения
    public boolean selectApplication(final String xml) {
        // The PPSE result is not read from a card here; it arrives as XML with four required tags,
        // retCode, SW, FCITemplateLen and FCITemplate. A parse failure returns false before the
        // kernel is called.
        boolean bResult = false;
        COMMON_PPSE_STATUS ppseStatus = new COMMON_PPSE_STATUS();
        try {
            DocumentBuilderFactory dbf = newDocumentBuilderFactory();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            Element root = doc.getDocumentElement();
            String retCode = root.getElementsByTagName("retCode").item(0).getTextContent();
            String SW = root.getElementsByTagName("SW").item(0).getTextContent();
            String FCITemplateLen = root.getElementsByTagName("FCITemplateLen").item(0).getTextContent();
            String FCITemplate = root.getElementsByTagName("FCITemplate").item(0).getTextContent();
            ppseStatus.retCode = SwcfUtils.setStrToIntField(retCode, ppseStatus.retCode);
            SwcfUtils.setHexStrToByteArrayField(SW, ppseStatus.SW);
            ppseStatus.FCITemplateLen = SwcfUtils.setStrToIntField(FCITemplateLen, ppseStatus.FCITemplateLen);
            SwcfUtils.setHexStrToByteArrayField(FCITemplate, ppseStatus.FCITemplate);
        } catch (Exception ex) {
            SwcfUtils.LogString("Exception:", ex.toString());
            return bResult;
        }

        // A nonzero result is logged with its code and gives false.
        int iRes = PayPass.SelectApp_Api(ppseStatus);
        if(iRes != 0) {
            SwcfUtils.LogInt("PayPass.SelectApp_Api error=", iRes);
        } else {
            bResult = true;
        }
        return bResult;
    }

    // Предварительная обработка CVM
    public String preCvm() {
        // Runs the kernel steps in a fixed order after selectApplication. The first nonzero return
        // code is logged and ends the method with "", so an empty string means failure and later
        // steps are skipped. InitApp_Api fills nPath, and only nPath[0] is read.
        String sXmlResult = "";
        int[] nPath = new int[100];
        int iRes = PayPass.InitApp_Api(nPath);
        if (iRes != 0) {
            SwcfUtils.LogInt("PayPass.InitApp_Api error=", iRes);
            return "";
        }

        iRes = PayPass.ReadAppData_Api();
        if (iRes != 0) {
            SwcfUtils.LogInt("PayPass.ReadAppData_Api error=", iRes);
            return "";
        }

        int[] bNeedOnline = new int[1];
        int[]bPbocProcess = new int[1];
        int[] bCVMProcess = new int[1];
        // Путь 2 - обработка в режиме магнитной полосы
        if(nPath[0] == 2) {
            iRes = PayPass.ProcMSTrans_Api();
            if (iRes != 0) {
                SwcfUtils.LogInt("PayPass.ProcMSTrans_Api error=", iRes);
                return "";
            }
            // Path 2 skips restrictions, cardholder verification and both action analyses.
            bPbocProcess[0] = 1;
        } else {
            // On every path except 2, the steps run in this order: restrictions, cardholder
            // verification (which fills bCVMProcess), terminal action analysis, then card action
            // analysis.
            iRes = PayPass.ProcRestrictions_Api();
            if (iRes != 0) {
                SwcfUtils.LogInt("PayPass.ProcRestrictions_Api error=", iRes);
                return "";
            }

            iRes = PayPass.VerifyCardholder_Api(bCVMProcess);
            if (iRes != 0) {
                SwcfUtils.LogInt("PayPass.VerifyCardholder_Api error=", iRes);
                return "";
            }

            iRes = PayPass.TermActAnalyse_Api();
            if (iRes != 0) {
                SwcfUtils.LogInt("PayPass.TermActAnalyse_Api error=", iRes);
                return "";
            }

            iRes = PayPass.CardActAnalyse_Api(bPbocProcess);
            if (iRes != 0) {
                SwcfUtils.LogInt("PayPass.CardActAnalyse_Api error=", iRes);
                return "";
            }
        }

        // The path is tested a second time to pick the completion call. Path 2 uses
        // CompleteMSTrans_Api, which fills bCVMProcess, and needOnline is then forced to 1. Other
        // paths use CompleteTrans_Api, which fills bNeedOnline.
        if (nPath[0] == 2) {
            iRes = PayPass.CompleteMSTrans_Api(bCVMProcess);
            if (iRes != 0) {
                SwcfUtils.LogInt("PayPass.CompleteMSTrans_Api error=", iRes);
                return "";
            }
            bNeedOnline[0] = 1;
        } else {
            iRes = PayPass.CompleteTrans_Api(bNeedOnline);
            if (iRes != 0) {
                SwcfUtils.LogInt("PayPass.CompleteTrans_Api error=", iRes);
                return "";
            }
        }
        // Builds the reply from the three values, e.g. path 2 with cvm 1 gives
        // <CtlsData><path>2</path><cvm>1</cvm><needOnline>1</needOnline></CtlsData>.
        sXmlResult =  "<CtlsData>";
        sXmlResult =  sXmlResult + "<path>" + Integer.toString(nPath[0]) + "</path>";
        sXmlResult =  sXmlResult + "<cvm>" + Integer.toString(bCVMProcess[0]) + "</cvm>";
        sXmlResult =  sXmlResult + "<needOnline>" + Integer.toString(bNeedOnline[0]) + "</needOnline>";
        sXmlResult =  sXmlResult + "</CtlsData>";
        // The beep sounds only after every step has returned 0.
        new SwcfAisinoBeeper().beep(880, 100);
        return sXmlResult;
    }
}
