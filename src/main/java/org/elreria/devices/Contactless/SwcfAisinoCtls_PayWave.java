/*
 * Configures a contactless card kernel, reached through the static PayWave API, and drives one
 * transaction up to cardholder verification. Terminal parameters, application entries and the PPSE
 * selection result come in as XML strings. Each is parsed with DOM into string holders or directly
 * into kernel structures, then converted with SwcfUtils helpers before the matching kernel call.
 * The kernel keeps its own state between calls, so init clears the application list, setTermParam
 * and addApp load configuration, and preProcess, selectApplication and preCvm run transaction
 * steps against that state. The result of those steps is reported back as an XML string.
 */
package org.elreria.devices.Contactless;

import android.content.Context;

import com.vanstone.l2.COMMON_PPSE_STATUS;
import com.vanstone.l2.PAYWAVE_APPLIST;
import com.vanstone.l2.PAYWAVE_TERM_PARAM;
import com.vanstone.l2.PayWave;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elreria.devices.SwcfAisinoBeeper;
import org.elreria.devices.SwcfUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SwcfAisinoCtls_PayWave {
    private Context mContext;

    public SwcfAisinoCtls_PayWave(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when kernel initialisation returns 0; in that case the kernel's
     * application list is also emptied, so later addApp calls start from no applications.
     */
    boolean init() {
        boolean bSuccess = false;

        int iRes = PayWave.PayWave_Init_Api();
        if (iRes != 0) {
        }
        else {
            PayWave.PayWave_ClearApp_Api();

            bSuccess = true;
        }

        return bSuccess;
    }

    //-----------------------------------------------------------------------------------------
    private class STRING_SET_PARMS {
        String TTQ;

        String CA_TTQ;
        String CA_bFloorLimitCheck;
        String CA_FloorLimit;
        String CA_bTransLimitCheck;
        String CA_TransLimit;
        String CA_bCVMLimitCheck;
        String CA_CVMLimit;

        String CB_TTQ;
        String CB_bFloorLimitCheck;
        String CB_FloorLimit;
        String CB_bTransLimitCheck;
        String CB_TransLimit;
        String CB_bCVMLimitCheck;
        String CB_CVMLimit;
    }

    /**
     * Fills stParms from the first element with each tag name found anywhere under the root. A
     * missing tag makes item(0) return null, so getTextContent throws, the exception is logged and
     * false is returned. Malformed XML takes the same path. On failure stParms may be left partly
     * filled, and the caller then ignores it.
     */
    private boolean getParmsFromXML(String xml, STRING_SET_PARMS stParms) {
        boolean bSuccess = false;
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            Element root = doc.getDocumentElement();

            stParms.TTQ = root.getElementsByTagName("TTQ").item(0).getTextContent();
            stParms.CA_TTQ = root.getElementsByTagName("CA_TTQ").item(0).getTextContent();
            stParms.CB_TTQ = root.getElementsByTagName("CB_TTQ").item(0).getTextContent();
            stParms.CA_bFloorLimitCheck = root.getElementsByTagName("CA_bFloorLimitCheck").item(0).getTextContent();
            stParms.CA_FloorLimit = root.getElementsByTagName("CA_FloorLimit").item(0).getTextContent();
            stParms.CB_bFloorLimitCheck = root.getElementsByTagName("CB_bFloorLimitCheck").item(0).getTextContent();
            stParms.CB_FloorLimit = root.getElementsByTagName("CB_FloorLimit").item(0).getTextContent();
            stParms.CA_bTransLimitCheck = root.getElementsByTagName("CA_bTransLimitCheck").item(0).getTextContent();
            stParms.CA_TransLimit = root.getElementsByTagName("CA_TransLimit").item(0).getTextContent();
            stParms.CB_bTransLimitCheck = root.getElementsByTagName("CB_bTransLimitCheck").item(0).getTextContent();
            stParms.CB_TransLimit = root.getElementsByTagName("CB_TransLimit").item(0).getTextContent();
            stParms.CA_bCVMLimitCheck = root.getElementsByTagName("CA_bCVMLimitCheck").item(0).getTextContent();
            stParms.CA_CVMLimit = root.getElementsByTagName("CA_CVMLimit").item(0).getTextContent();
            stParms.CB_bCVMLimitCheck = root.getElementsByTagName("CB_bCVMLimitCheck").item(0).getTextContent();
            stParms.CB_CVMLimit = root.getElementsByTagName("CB_CVMLimit").item(0).getTextContent();

            bSuccess = true;
        }
        catch (Exception e) {
            SwcfUtils.LogString("Exception:", e.toString());
        }

        return bSuccess;
    }

    /**
     * Writes every field of a terminal parameter structure to the log, labelled with the same
     * names as the XML tags.
     */
    private void logTermParam(PAYWAVE_TERM_PARAM prm) {
        SwcfUtils.LogString("VISA", "Set parameters:");

        SwcfUtils.LogBytes("TTQ", prm.TTQ);
        SwcfUtils.LogBytes("CA_TTQ", prm.CA_TTQ);
        SwcfUtils.LogBytes("CB_TTQ", prm.CB_TTQ);
        SwcfUtils.LogByte("CA_bFloorLimitCheck", prm.CA_bFloorLimitCheck);
        SwcfUtils.LogInt("CA_FloorLimit", prm.CA_FloorLimit);
        SwcfUtils.LogByte("CB_bFloorLimitCheck", prm.CB_bFloorLimitCheck);
        SwcfUtils.LogInt("CB_FloorLimit", prm.CB_FloorLimit);
        SwcfUtils.LogByte("CA_bTransLimitCheck", prm.CA_bTransLimitCheck);
        SwcfUtils.LogInt("CA_TransLimit", prm.CA_TransLimit);
        SwcfUtils.LogByte("CB_bTransLimitCheck", prm.CB_bTransLimitCheck);
        SwcfUtils.LogInt("CB_TransLimit", prm.CB_TransLimit);
        SwcfUtils.LogByte("CA_bCVMLimitCheck", prm.CA_bCVMLimitCheck);
        SwcfUtils.LogInt("CA_CVMLimit", prm.CA_CVMLimit);
        SwcfUtils.LogByte("CB_bCVMLimitCheck", prm.CB_bCVMLimitCheck);
        SwcfUtils.LogInt("CB_CVMLimit", prm.CB_CVMLimit);
    }

    /**
     * Returns true only if all fifteen tags are present and the kernel accepts the new parameters
     * with result 0.
     */
    public boolean setTermParam(String xml) {
        boolean bSuccess = false;

        STRING_SET_PARMS stParms = new STRING_SET_PARMS();
        if (getParmsFromXML(xml, stParms)) {

            PAYWAVE_TERM_PARAM prm = new PAYWAVE_TERM_PARAM();
            // Starts from the kernel's current parameters, so any field of PAYWAVE_TERM_PARAM not
            // set below is written back unchanged by SetParam.
            PayWave.PayWave_GetParam_Api(prm);

            // TTQ values are hex strings copied into the structure's existing byte arrays in
            // place, while scalar fields are reassigned from the helper's return value.
            SwcfUtils.setHexStrToByteArrayField(stParms.TTQ, prm.TTQ);
            SwcfUtils.setHexStrToByteArrayField(stParms.CA_TTQ, prm.CA_TTQ);
            SwcfUtils.setHexStrToByteArrayField(stParms.CB_TTQ, prm.CB_TTQ);
            prm.CA_bFloorLimitCheck = SwcfUtils.setHexStrToByteField(stParms.CA_bFloorLimitCheck, prm.CA_bFloorLimitCheck);
            prm.CA_FloorLimit = SwcfUtils.setStrToIntField(stParms.CA_FloorLimit, prm.CA_FloorLimit);
            prm.CB_bFloorLimitCheck = SwcfUtils.setHexStrToByteField(stParms.CB_bFloorLimitCheck, prm.CB_bFloorLimitCheck);
            prm.CB_FloorLimit = SwcfUtils.setStrToIntField(stParms.CB_FloorLimit, prm.CB_FloorLimit);
            prm.CA_bTransLimitCheck = SwcfUtils.setHexStrToByteField(stParms.CA_bTransLimitCheck, prm.CA_bTransLimitCheck);
            prm.CA_TransLimit = SwcfUtils.setStrToIntField(stParms.CA_TransLimit, prm.CA_TransLimit);
            prm.CB_bTransLimitCheck = SwcfUtils.setHexStrToByteField(stParms.CB_bTransLimitCheck, prm.CB_bTransLimitCheck);
            prm.CB_TransLimit = SwcfUtils.setStrToIntField(stParms.CB_TransLimit, prm.CB_TransLimit);
            prm.CA_bCVMLimitCheck = SwcfUtils.setHexStrToByteField(stParms.CA_bCVMLimitCheck, prm.CA_bCVMLimitCheck);
            prm.CA_CVMLimit = SwcfUtils.setStrToIntField(stParms.CA_CVMLimit, prm.CA_CVMLimit);
            prm.CB_bCVMLimitCheck = SwcfUtils.setHexStrToByteField(stParms.CB_bCVMLimitCheck, prm.CB_bCVMLimitCheck);
            prm.CB_CVMLimit = SwcfUtils.setStrToIntField(stParms.CB_CVMLimit, prm.CB_CVMLimit);

            // Nothing reaches the kernel if XML parsing failed, because this call sits inside the
            // parse-success branch.
            bSuccess = PayWave.PayWave_SetParam_Api(prm) == 0;
        }

        return bSuccess;
    }

    /**
     * Holds the raw text of one application entry from XML, converted later field by field into a
     * PAYWAVE_APPLIST.
     */
    private class STRING_ADD_APP {
        String AID;

        String TermFloorLimit;
        String bFloorLimitCheck;
        String FloorLimit;
        String bTransLimitCheck;
        String TransLimit;
        String bCVMLimitCheck;
        String CVMLimit;
        String SelFlag;

        String bStatusCheck;
        String bZeroAmtCheck;
        String ZeroAmtCheckOpt;
        String bHasFloorLimit;
        String bCLAppNotAllowed;

        String TTQ;
    }

    /**
     * Works like getParmsFromXML: it takes the first match for each tag anywhere under the root.
     * It returns false, after logging the exception, if the XML is malformed or any of the fifteen
     * tags is missing.
     */
    private boolean getAppFromXML(String xml, STRING_ADD_APP stApp) {
        boolean bSuccess = false;
        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            Element root = doc.getDocumentElement();

            stApp.AID = root.getElementsByTagName("AID").item(0).getTextContent();
            stApp.TermFloorLimit = root.getElementsByTagName("TermFloorLimit").item(0).getTextContent();
            stApp.bFloorLimitCheck = root.getElementsByTagName("bFloorLimitCheck").item(0).getTextContent();
            stApp.FloorLimit = root.getElementsByTagName("FloorLimit").item(0).getTextContent();
            stApp.bTransLimitCheck = root.getElementsByTagName("bTransLimitCheck").item(0).getTextContent();
            stApp.TransLimit = root.getElementsByTagName("TransLimit").item(0).getTextContent();
            stApp.bCVMLimitCheck = root.getElementsByTagName("bCVMLimitCheck").item(0).getTextContent();
            stApp.CVMLimit = root.getElementsByTagName("CVMLimit").item(0).getTextContent();
            stApp.SelFlag = root.getElementsByTagName("SelFlag").item(0).getTextContent();
            stApp.bStatusCheck = root.getElementsByTagName("bStatusCheck").item(0).getTextContent();
            stApp.bZeroAmtCheck = root.getElementsByTagName("bZeroAmtCheck").item(0).getTextContent();
            stApp.ZeroAmtCheckOpt = root.getElementsByTagName("ZeroAmtCheckOpt").item(0).getTextContent();
            stApp.bHasFloorLimit = root.getElementsByTagName("bHasFloorLimit").item(0).getTextContent();
            stApp.bCLAppNotAllowed = root.getElementsByTagName("bCLAppNotAllowed").item(0).getTextContent();
            stApp.TTQ = root.getElementsByTagName("TTQ").item(0).getTextContent();

            bSuccess = true;
        }
        catch (Exception e) {
            SwcfUtils.LogString("Exception:", e.toString());
        }

        return bSuccess;
    }

    /**
     * Writes every field of an application entry to the log, including the derived AidLen.
     */
    private void logAddApp(PAYWAVE_APPLIST app) {
        SwcfUtils.LogString("VISA", "Add application:");

        SwcfUtils.LogByte("AidLen", app.AidLen);
        SwcfUtils.LogBytes("AID", app.AID);
        SwcfUtils.LogInt("TermFloorLimit", app.TermFloorLimit);
        SwcfUtils.LogByte("bFloorLimitCheck", app.bFloorLimitCheck);
        SwcfUtils.LogInt("FloorLimit", app.FloorLimit);
        SwcfUtils.LogByte("bTransLimitCheck", app.bTransLimitCheck);
        SwcfUtils.LogInt("TransLimit", app.TransLimit);
        SwcfUtils.LogByte("bCVMLimitCheck", app.bCVMLimitCheck);
        SwcfUtils.LogInt("CVMLimit", app.CVMLimit);
        SwcfUtils.LogByte("SelFlag", app.SelFlag);
        SwcfUtils.LogByte("bStatusCheck", app.bStatusCheck);
        SwcfUtils.LogByte("bZeroAmtCheck", app.bZeroAmtCheck);
        SwcfUtils.LogByte("ZeroAmtCheckOpt", app.ZeroAmtCheckOpt);
        SwcfUtils.LogByte("bHasFloorLimit", app.bHasFloorLimit);
        SwcfUtils.LogByte("bCLAppNotAllowed", app.bCLAppNotAllowed);
        SwcfUtils.LogBytes("TTQ", app.TTQ);
    }

    /**
     * Builds a new application entry from XML and hands it to the kernel. It returns true only
     * when parsing succeeds and the kernel's add call returns 0. Unlike setTermParam, it does not
     * read existing kernel values first, so fields not set here keep whatever a fresh
     * PAYWAVE_APPLIST holds.
     */
    boolean addApp(String xml) {
        boolean bSuccess = false;

        STRING_ADD_APP stApp = new STRING_ADD_APP();
        if (getAppFromXML(xml, stApp)) {

            PAYWAVE_APPLIST app = new PAYWAVE_APPLIST();

            // AID is given as a hex string, two characters per byte
            app.AidLen = (byte)(stApp.AID.length()/2);
            // AidLen is the character count halved with integer division. For example
            // "A0000000031010" has 14 characters, giving 7, while an odd 15-character string also
            // gives 7.
            SwcfUtils.setHexStrToByteArrayField(stApp.AID, app.AID);

            app.TermFloorLimit = SwcfUtils.setStrToIntField(stApp.TermFloorLimit, app.TermFloorLimit);
            app.bFloorLimitCheck = SwcfUtils.setHexStrToByteField(stApp.bFloorLimitCheck, app.bFloorLimitCheck);
            app.FloorLimit = SwcfUtils.setStrToIntField(stApp.FloorLimit, app.FloorLimit);
            app.bTransLimitCheck = SwcfUtils.setHexStrToByteField(stApp.bTransLimitCheck, app.bTransLimitCheck);
            app.TransLimit = SwcfUtils.setStrToIntField(stApp.TransLimit, app.TransLimit);
            app.bCVMLimitCheck = SwcfUtils.setHexStrToByteField(stApp.bCVMLimitCheck, app.bCVMLimitCheck);
            app.CVMLimit = SwcfUtils.setStrToIntField(stApp.CVMLimit, app.CVMLimit);
            app.SelFlag = SwcfUtils.setHexStrToByteField(stApp.SelFlag, app.SelFlag);

            app.bStatusCheck = SwcfUtils.setHexStrToByteField(stApp.bStatusCheck, app.bStatusCheck);
            app.bZeroAmtCheck = SwcfUtils.setHexStrToByteField(stApp.bZeroAmtCheck, app.bZeroAmtCheck);
            app.ZeroAmtCheckOpt = SwcfUtils.setHexStrToByteField(stApp.ZeroAmtCheckOpt, app.ZeroAmtCheckOpt);
            app.bHasFloorLimit = SwcfUtils.setHexStrToByteField(stApp.bHasFloorLimit, app.bHasFloorLimit);
            app.bCLAppNotAllowed = SwcfUtils.setHexStrToByteField(stApp.bCLAppNotAllowed, app.bCLAppNotAllowed);

            // TTQ is copied into the entry's own byte array in place, the same way as AID.
            SwcfUtils.setHexStrToByteArrayField(stApp.TTQ, app.TTQ);

            // Only a kernel result of 0 counts as success. Any other code leaves bSuccess false
            // without being logged here.
            int iRes = PayWave.PayWave_AddApp_Api(app);

            if (iRes == 0) {
                bSuccess = true;
            }
        }

        return bSuccess;
    }

    // authAmount is a hex string filling a 6-byte amount buffer
    public int preProcess(String authAmount) {
                                // The buffer is always six bytes, whatever the input length. For
                                // example "000000001000" has twelve hex characters and fills all
                                // six bytes.
                                byte[] bAuthAmount = new byte[6];

                                SwcfUtils.setHexStrToByteArrayField(authAmount, bAuthAmount);
                                SwcfUtils.LogBytes("authAmount", bAuthAmount);

                                // The second argument is passed as null. The kernel's result is
                                // logged when nonzero and returned to the caller unchanged, so 0
                                // means success.
                                int iRes = PayWave.PayWave_PreProcess_Api(bAuthAmount, null);
                                if (iRes != 0) {
                                    SwcfUtils.LogInt("MIR.PreProcess_Api ret=", iRes);
                                }

        return iRes;
    }

    /**
     * Writes the PPSE status fields to the log under a PayWave heading.
     */
    private void logPPSE(COMMON_PPSE_STATUS ppse) {
        SwcfUtils.LogString("COMMON_PPSE_STATUS", "PayWave:");

        SwcfUtils.LogInt("retCode", ppse.retCode);
        SwcfUtils.LogBytes("SW", ppse.SW);
        SwcfUtils.LogInt("FCITemplateLen", ppse.FCITemplateLen);
        SwcfUtils.LogBytes("FCITemplate", ppse.FCITemplate);
    }

    /**
     * Rebuilds a PPSE status from XML tags retCode, SW, FCITemplateLen and FCITemplate, then asks
     * the kernel to select an application from it. It returns true only when the kernel's select
     * call returns 0.
     */
    public boolean selectApplication(String xml) {
        boolean bSuccess = false;

        COMMON_PPSE_STATUS comPPSEStatus = new COMMON_PPSE_STATUS();

        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            Element root = doc.getDocumentElement();

            String retCode = root.getElementsByTagName("retCode").item(0).getTextContent();
            String SW = root.getElementsByTagName("SW").item(0).getTextContent();
            String FCITemplateLen = root.getElementsByTagName("FCITemplateLen").item(0).getTextContent();
            String FCITemplate = root.getElementsByTagName("FCITemplate").item(0).getTextContent();

            // retCode and FCITemplateLen are converted to ints, while SW and FCITemplate are hex
            // strings copied into the status object's existing byte arrays.
            comPPSEStatus.retCode = SwcfUtils.setStrToIntField(retCode, comPPSEStatus.retCode);
            SwcfUtils.setHexStrToByteArrayField(SW, comPPSEStatus.SW);
            comPPSEStatus.FCITemplateLen = SwcfUtils.setStrToIntField(FCITemplateLen, comPPSEStatus.FCITemplateLen);
            SwcfUtils.setHexStrToByteArrayField(FCITemplate, comPPSEStatus.FCITemplate);
        }
        catch (Exception e) {
            SwcfUtils.LogString("Exception:", e.toString());

            return bSuccess;
        }

        // A nonzero result is logged with its code and leaves the method returning false.
        int iRes = PayWave.PayWave_SelectApp_Api(comPPSEStatus);

        if (iRes != 0) {
            SwcfUtils.LogInt("PayWave.PayWave_SelectApp_Api error=", iRes);
        }
        else {
            bSuccess = true;
        }

        return bSuccess;
    }

    /* Runs the kernel steps up to cardholder verification and returns an XML string:

<CtlsData>
  <path>Integer</path>
  <cvm>Integer</cvm>
  <needOnline>Integer</needOnline>
</CtlsData>

    An empty string is returned if any step fails.
    */
    public String preCvm() {
        // Starts empty so that every early return on a failed step gives back the empty string.
        String strResponse = "";

        // Single-element arrays act as output parameters: the kernel writes its result into index
        // 0, and that value is read when building the response.
        int[] path = new int[1];
        int iRes = PayWave.PayWave_InitApp_Api(path);
        if (iRes != 0) {
            SwcfUtils.LogInt("PayWave.PayWave_InitApp_Api error=", iRes);

            return strResponse;
        }

        // Steps run strictly in this order, and each runs only if the previous one returned 0; the
        // first nonzero code is logged and ends the method.
        iRes = PayWave.PayWave_ReadAppData_Api();
        if (iRes != 0) {
            SwcfUtils.LogInt("PayWave.PayWave_ReadAppData_Api error=", iRes);

            return strResponse;
        }

        iRes = PayWave.PayWave_ProcRestrictions_Api();
        if (iRes != 0) {
            SwcfUtils.LogInt("PayWave.PayWave_ProcRestrictions_Api error=", iRes);

            return strResponse;
        }

        // Offline data authentication is the last step before cardholder verification; a nonzero
        // result here also yields the empty string.
        iRes = PayWave.PayWave_OfflineDataAuth_Api();
        if (iRes != 0) {
            SwcfUtils.LogInt("PayWave.PayWave_OfflineDataAuth_Api error=", iRes);

            return strResponse;
        }

        int[] cvm = new int[1];
        int[] needOnline = new int[1];
        // Fills cvm and needOnline, which are reported as given together with path from the first
        // step.
        iRes = PayWave.PayWave_VerifyCardholder_Api(cvm, needOnline);
        if (iRes != 0) {
            SwcfUtils.LogInt("PayWave.PayWave_VerifyCardholder_Api error=", iRes);

            return strResponse;
        }

        // Builds the XML without whitespace, for example path 2, cvm 1 and needOnline 0 give
        // "<CtlsData><path>2</path><cvm>1</cvm><needOnline>0</needOnline></CtlsData>".
        strResponse = strResponse + "<CtlsData>";

        strResponse = strResponse + "<path>" + Integer.toString(path[0]) + "</path>";
        strResponse = strResponse + "<cvm>" + Integer.toString(cvm[0]) + "</cvm>";
        strResponse = strResponse + "<needOnline>" + Integer.toString(needOnline[0]) + "</needOnline>";

        strResponse = strResponse + "</CtlsData>";

        // The beep sounds only on the success path, after all five steps returned 0 and the
        // response has been built.
        new SwcfAisinoBeeper().beep(880, 100);

        return strResponse;
    }
}
