/*
 * Connects a contactless card reader and the L2 kernel's common API to callers that work in XML
 * and hex strings. Terminal parameters and CA public keys arrive as XML, are parsed into
 * string-holder classes, converted into the kernel's byte structures through SwcfUtils helpers,
 * and passed to the kernel, with success reported as a boolean. On the reader side, it opens and
 * closes the PICC interface, polls for a card and sets the IC card type. It also selects the PPSE,
 * returning the status as a small XML string, and reads single TLV values as hex. The constructor
 * creates the PiccApi instance that openReader and detectCard call through.
 */
package org.elreria.devices.Contactless;

import android.content.Context;

import com.vanstone.l2.COMMON_PPSE_STATUS;
import com.vanstone.l2.COMMON_TERMINAL_PARAM;
import com.vanstone.l2.Common;
import com.vanstone.l2.EMV_CAPK;
import com.vanstone.trans.api.PiccApi;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.elreria.devices.SwcfUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SwcfAisinoCtls_Common {
    private Context mContext;

    // Aisino-specific
    private PiccApi piccApi;
    private COMMON_PPSE_STATUS ppse;

    public SwcfAisinoCtls_Common(Context context)
    {
        mContext = context;
        // Creates piccApi here, so openReader and detectCard do not hit a null reference even when
        // init is never called.
        initReader();
    }

    public boolean init()
    {
        return true;
    }

    // parameters that use the String datatype
    private class STRING_SET_PARMS
    {
        /**
         * Each field holds the unconverted text of the XML element with the same tag name.
         * SetTerminalParams decides whether that text is copied as characters, read as hex or read
         * as a number.
         */
        String MerchName;
        String MerchCateCode;
        String MerchId;
        String TermId;
        String TerminalType;
        String TransCurrExp;
        String ReferCurrExp;
        String ReferCurrCode;
        String CountryCode;
        String TransCurrCode;
        String ReferCurrCon;
        String AcquierId;
        String TransType;
    }

    // parameters that use the String datatype
    private class STRING_EMV_CAPK
    {
        /**
         * Holds the raw hex text of one key record. AddCapks skips any record whose RID text is
         * longer than 10 characters, which matches the 5-byte note.
         */
        String RID;//5 Byte
        String KeyID;//1 Byte
        String HashInd;//1 Byte
        String ArithInd;//1 Byte
        String Modul;
        String Exponent;
        String ExpDate;
        String CheckSum;
    }

    /**
     * Takes the first element with each tag name anywhere under the root, nested ones included. If
     * a tag is absent, item(0) is null and getTextContent throws. The catch below turns that into
     * false, and parms may then be partly filled.
     */
    private boolean getParmsFromXML(String xml, STRING_SET_PARMS parms)
    {
        boolean bRes = false;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve DTDs or external entities
            dbf.setExpandEntityReferences(false);
            try {
                // A parser that does not know this feature throws ParserConfigurationException.
                // The exception is ignored, so parsing still runs with only the entity-expansion
                // setting.
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            
            Element root = doc.getDocumentElement();
            parms.MerchName = root.getElementsByTagName("MerchName").item(0).getTextContent();
            parms.MerchCateCode = root.getElementsByTagName("MerchCateCode").item(0).getTextContent();
            parms.MerchId = root.getElementsByTagName("MerchId").item(0).getTextContent();
            parms.TermId = root.getElementsByTagName("TermId").item(0).getTextContent();
            parms.TerminalType = root.getElementsByTagName("TerminalType").item(0).getTextContent();
            parms.TransCurrExp = root.getElementsByTagName("TransCurrExp").item(0).getTextContent();
            parms.ReferCurrExp = root.getElementsByTagName("ReferCurrExp").item(0).getTextContent();
            parms.ReferCurrCode = root.getElementsByTagName("ReferCurrCode").item(0).getTextContent();
            parms.CountryCode = root.getElementsByTagName("CountryCode").item(0).getTextContent();
            parms.TransCurrCode = root.getElementsByTagName("TransCurrCode").item(0).getTextContent();
            parms.ReferCurrCon = root.getElementsByTagName("ReferCurrCon").item(0).getTextContent();
            parms.AcquierId = root.getElementsByTagName("AcquierId").item(0).getTextContent();
            parms.TransType = root.getElementsByTagName("TransType").item(0).getTextContent();
            // Reached only after all thirteen fields were read without an exception.
            bRes = true;
        }
        catch (Exception e)
        {
            SwcfUtils.LogString("Exception:", e.toString());
        }
        return bRes;
    }

    /**
     * Logs the converted kernel structure rather than the XML text, so the log shows the values
     * handed to SetParam_Api.
     */
    private void logTermParam(COMMON_TERMINAL_PARAM prm)
    {
        SwcfUtils.LogString("Common", "Set parameters:");
        SwcfUtils.LogBytes("MerchName", prm.MerchName);
        SwcfUtils.LogBytes("MerchCateCode", prm.MerchCateCode);
        SwcfUtils.LogBytes("MerchId", prm.MerchId);
        SwcfUtils.LogBytes("TermId", prm.TermId);
        SwcfUtils.LogByte("TerminalType", prm.TerminalType);
        SwcfUtils.LogByte("TransCurrExp", prm.TransCurrExp);
        SwcfUtils.LogByte("ReferCurrExp", prm.ReferCurrExp);
        SwcfUtils.LogBytes("ReferCurrCode", prm.ReferCurrCode);
        SwcfUtils.LogBytes("CountryCode", prm.CountryCode);
        SwcfUtils.LogBytes("TransCurrCode", prm.TransCurrCode);
        SwcfUtils.LogLong("ReferCurrCon", prm.ReferCurrCon);
        SwcfUtils.LogBytes("AcquierId", prm.AcquierId);
        SwcfUtils.LogByte("TransType", prm.TransType);
    }

    /**
     * Applies the terminal parameters from the XML. Returns false if the XML cannot be read or the
     * kernel refuses the parameters.
     */
    public boolean SetTerminalParams(String xml)
    {
        boolean bRes;
        STRING_SET_PARMS stParms = new STRING_SET_PARMS();
        if (!getParmsFromXML(xml, stParms)) {
            bRes = false;
        } else {
            COMMON_TERMINAL_PARAM prm = new COMMON_TERMINAL_PARAM();
            // Fills prm with the kernel's current parameters first, so the structure sent back
            // starts from the kernel's values rather than from a fresh, empty object.
            Common.GetParam_Api(prm);

            // Merchant name, merchant id, terminal id and acquirer id go through the plain-string
            // helper. The code fields go through the hex helpers.
            SwcfUtils.setStringToByteArrayField(stParms.MerchName, prm.MerchName);
            SwcfUtils.setHexStrToByteArrayField(stParms.MerchCateCode, prm.MerchCateCode);
            SwcfUtils.setStringToByteArrayField(stParms.MerchId, prm.MerchId);
            SwcfUtils.setStringToByteArrayField(stParms.TermId, prm.TermId);
            // Single-byte fields are returned and reassigned because a Java byte, unlike the array
            // fields, cannot be filled in place. The current value is passed in alongside the
            // text.
            prm.TerminalType = SwcfUtils.setHexStrToByteField(stParms.TerminalType, prm.TerminalType);
            prm.TransCurrExp = SwcfUtils.setHexStrToByteField(stParms.TransCurrExp, prm.TransCurrExp);
            prm.ReferCurrExp = SwcfUtils.setHexStrToByteField(stParms.ReferCurrExp, prm.ReferCurrExp);
            SwcfUtils.setHexStrToByteArrayField(stParms.ReferCurrCode, prm.ReferCurrCode);
            SwcfUtils.setHexStrToByteArrayField(stParms.CountryCode, prm.CountryCode);
            SwcfUtils.setHexStrToByteArrayField(stParms.TransCurrCode, prm.TransCurrCode);
            // Same pattern as the byte fields, for the one long-valued parameter.
            prm.ReferCurrCon = SwcfUtils.setStrToLongField(stParms.ReferCurrCon, prm.ReferCurrCon);
            SwcfUtils.setStringToByteArrayField(stParms.AcquierId, prm.AcquierId);
            prm.TransType = SwcfUtils.setHexStrToByteField(stParms.TransType, prm.TransType);

            logTermParam(prm);
            // Only kernel return code 0 counts as success. Any other code yields false.
            bRes = Common.SetParam_Api(prm) == 0;
        }
        return bRes;
    }


    /**
     * Treats every element child of the root as one key record and looks up its tags inside that
     * record only. A missing tag in any record throws and makes the call return false. Records
     * read before the failing one stay in capks, but AddCapks ignores the list in that case.
     */
    private boolean getCapsFromXML(String xml, ArrayList<STRING_EMV_CAPK> capks)
    {
        boolean bRes = false;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve DTDs or external entities
            dbf.setExpandEntityReferences(false);
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            Element root = doc.getDocumentElement();
            NodeList nList = root.getChildNodes();
            for (int i = 0; i < nList.getLength(); i++)
            {
                // skip whitespace and other non-element children
                if (nList.item(i).getNodeType() != Node.ELEMENT_NODE)
                    continue;
                STRING_EMV_CAPK sCapk = new STRING_EMV_CAPK();
                Element capk = (Element) nList.item(i);

                sCapk.RID = capk.getElementsByTagName("RID").item(0).getTextContent();
                sCapk.KeyID = capk.getElementsByTagName("KeyID").item(0).getTextContent();
                sCapk.HashInd = capk.getElementsByTagName("HashInd").item(0).getTextContent();
                sCapk.ArithInd = capk.getElementsByTagName("ArithInd").item(0).getTextContent();
                sCapk.Modul = capk.getElementsByTagName("Modul").item(0).getTextContent();
                sCapk.Exponent = capk.getElementsByTagName("Exponent").item(0).getTextContent();
                sCapk.ExpDate = capk.getElementsByTagName("ExpDate").item(0).getTextContent();
                sCapk.CheckSum = capk.getElementsByTagName("CheckSum").item(0).getTextContent();
                capks.add(sCapk);
            }
            bRes = true;
        }
        catch (Exception e)
        {
            SwcfUtils.LogString("Exception:", e.toString());
        }
        return bRes;
    }
    /**
     * Logs the derived lengths next to the byte arrays, so a mismatch between ModulLen and the
     * modulus text shows up in the log.
     */
    private void logAddCapk(EMV_CAPK capk)
    {
        SwcfUtils.LogString("Common", "Add CAPK:");
        SwcfUtils.LogBytes("RID=", capk.RID);
        SwcfUtils.LogByte("KeyID=", capk.KeyID);
        SwcfUtils.LogByte("HashInd=", capk.HashInd);
        SwcfUtils.LogByte("ArithInd=", capk.ArithInd);
        SwcfUtils.LogByte("ModulLen=", capk.ModulLen);
        SwcfUtils.LogBytes("Modul=", capk.Modul);
        SwcfUtils.LogByte("ExponentLen=", capk.ExponentLen);
        SwcfUtils.LogBytes("Exponent=", capk.Exponent);
        SwcfUtils.LogBytes("ExpDate=", capk.ExpDate);
        SwcfUtils.LogBytes("CheckSum=", capk.CheckSum);
    }
    /**
     * Replaces the kernel's key list with the keys from the XML. Returns false only when parsing
     * fails or an exception escapes the loop; a key the kernel rejects is just logged.
     */
    public boolean AddCapks(String xmlCAPKs)
    {
        boolean bRes;
        ArrayList<STRING_EMV_CAPK> capks = new ArrayList<STRING_EMV_CAPK>();
        if (!getCapsFromXML(xmlCAPKs, capks))
        {
            bRes = false;
        }
        else
        {
            try
            {
                // Clearing happens only after a successful parse, so malformed XML leaves the
                // previously loaded keys in place. Once this runs, every earlier key is gone even
                // if all new keys fail.
                Common.ClearCapk_Api();
                for (int i = 0; i < capks.size(); i++)
                {
                    EMV_CAPK capk = new EMV_CAPK();

                    // An RID longer than 10 hex characters (5 bytes) is logged and its record
                    // skipped entirely. No partial key is added.
                    if (capks.get(i).RID.length() > 10)
                    {
                        String sStr = "Scpip RID=" + capks.get(i).RID + ". Len > 10";
                        SwcfUtils.LogString("Add CAPKs", sStr);
                    }
                    else
                    {
                        SwcfUtils.setHexStrToByteArrayField(capks.get(i).RID, capk.RID);
                        capk.KeyID = SwcfUtils.setHexStrToByteField(capks.get(i).KeyID, capk.KeyID);
                        capk.HashInd = SwcfUtils.setHexStrToByteField(capks.get(i).HashInd, capk.HashInd);
                        capk.ArithInd = SwcfUtils.setHexStrToByteField(capks.get(i).ArithInd, capk.ArithInd);
                        // Length is taken from the hex text, two characters per byte. For example,
                        // a 128-character modulus gives ModulLen 64.
                        capk.ModulLen = (byte)(capks.get(i).Modul.length() / 2);
                        SwcfUtils.setHexStrToByteArrayField(capks.get(i).Modul, capk.Modul);
                        String sExponent = capks.get(i).Exponent;
                        // for long exponents, keep only the last 6 hex digits

                        if ( capks.get(i).Exponent.length() >= 6 )
                            sExponent = SwcfUtils.getLastBytes(capks.get(i).Exponent, 6);
                        capk.ExponentLen = (byte)(sExponent.length() / 2);
                        SwcfUtils.setHexStrToByteArrayField(sExponent, capk.Exponent);
                        SwcfUtils.setHexStrToByteArrayField(capks.get(i).ExpDate, capk.ExpDate);
                        SwcfUtils.setHexStrToByteArrayField(capks.get(i).CheckSum, capk.CheckSum);
                        // A non-zero result is logged with the RID and key id. The loop continues
                        // with the next record.
                        int iRes = Common.AddCapk_Api(capk);
                        if ( iRes != 0 )
                        {
                            String sErr = " Error=" + Integer.toString(iRes) + " RID=" + capks.get(i).RID + " ID=" + capks.get(i).KeyID;

                            SwcfUtils.LogString("Common.AddCapk_Api:", sErr);
                        }
                    }
                }
                // True means parsing succeeded and the loop finished, not that the kernel accepted
                // every key.
                bRes = true;
            }
            catch (Exception e)
            {
                SwcfUtils.LogString("Exception:", e.toString());
                bRes = false;
            }
        }
        return bRes;
    }

    /**
     * Creates the reader object and a PPSE status object. The reader hardware is not opened here;
     * openReader does that.
     */
    private void initReader()
    {
        piccApi = new PiccApi();
        ppse = new COMMON_PPSE_STATUS();
    }

    /**
     * Calls the static close and reports true without checking any result.
     */
    public boolean closeReader()
    {
        PiccApi.PiccClose_Api();
        return true;
    }

    /**
     * Kernel code 0 means opened. Any other code is logged and turned into false.
     */
    public boolean openReader()
    {
        int iRes;
        boolean bRes;
        iRes = piccApi.PiccOpen_Api();
        if (iRes == 0)
        {
            bRes = true;
        }
        else
        {
            SwcfUtils.LogInt("PiccOpen_Api FAIL", iRes);
            bRes = false;
        }
        return bRes;
    }

    /**
     * Returns the raw code from PiccCheck_Api. The card-type and serial-number buffers are local,
     * so their contents are discarded after the call.
     */
    public int detectCard()
    {
        byte[] cardType = new byte[2];
        byte[] serialNo = new byte[30];

        return piccApi.PiccCheck_Api(0, cardType, serialNo);
    }

    /**
     * Passes two fixed values to the kernel and reports true only when it returns 0.
     */
    public boolean setIcCardType()
    {
        return (Common.SetIcCardType_Api((byte) 0x03, (byte) 0x00) == 0);
    }

    /**
     * Returns an empty string when SelectPPSE_Api fails. Otherwise it builds an XML fragment
     * holding retCode, the 2-byte status word as hex, the FCI template length, and that many
     * template bytes as hex.
     */
    String selectPPSE()
    {
        String sResult = "";

        COMMON_PPSE_STATUS comPPSEStatus = new COMMON_PPSE_STATUS();
        int iRes = Common.SelectPPSE_Api(comPPSEStatus);
        if (iRes != 0)
            return sResult;

        sResult = "<PPSE>";
        // Uses a fresh local status object per call rather than the ppse field, so the result
        // reflects only this selection.
        sResult += "<retCode>" + Integer.toString(comPPSEStatus.retCode) + "</retCode>";
        sResult += "<SW>" + SwcfUtils.byteArrayToHexString(comPPSEStatus.SW, 2) + "</SW>";
        sResult += "<FCITemplateLen>" + Integer.toString(comPPSEStatus.FCITemplateLen) + "</FCITemplateLen>";
        sResult += "<FCITemplate>" + SwcfUtils.byteArrayToHexString(comPPSEStatus.FCITemplate, comPPSEStatus.FCITemplateLen) + "</FCITemplate>";
        sResult += "</PPSE>";
        return sResult;
    }

    /**
     * Reads one tag into a 256-byte buffer. The kernel reports the used length in len[0], and only
     * that many bytes are hex-encoded. A non-zero kernel code gives an empty string.
     */
    String getTLV(int iTag)
    {
        String sResult = "";
        byte[] data = new byte[256];
        int[] len = new int[1];

        int iRes = Common.GetTLV_Api(iTag, data, len);
        if ( iRes != 0 )
            return sResult;
        return SwcfUtils.byteArrayToHexString(data, len[0]);
    }
}
