/*
 * Drives the vanstone MIR contactless kernel: terminal parameters, applications and PPSE status
 * arrive as XML strings, are parsed with DOM into string holders, converted by SwcfUtils helpers
 * into the kernel's structs and handed to the MIR API. The expected order is init, then
 * setTermParam and addApp to configure, then preProcess with the amount, selectApplication, and
 * finally preCvm, which runs the remaining kernel steps and returns an XML summary. The field
 * m_path is the shared state: selectApplication fills it and preCvm reports its first element, so
 * a selection has to happen before preCvm.
 */
package org.elreria.devices.Contactless;

import android.content.Context;

import com.vanstone.l2.COMMON_PPSE_STATUS;
import com.vanstone.l2.MIR;
import com.vanstone.l2.MIR_APPLIST;
import com.vanstone.l2.MIR_TERM_PARAM;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elreria.devices.SwcfAisinoBeeper;
import org.elreria.devices.SwcfUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SwcfAisinoCtls_MIR {

	private Context mContext;
	/**
	 * Raw text of the terminal parameter elements, filled by getParmsFromXML before any
	 * conversion; an empty value here means keep the kernel's current setting.
	 */
	private class STRING_SET_PARMS {
		String CheckBlacklist;
		String ForceOnline;
		String DelayedAuthFlag;
		String TermCapability;
		String TPMCap;
		String DETagList;
	}

	/**
	 * Raw text of one application's XML elements, filled by getAppFromXML and converted field by
	 * field in addApp.
	 */
	private class STRING_ADD_APP {
		String AID;
		String Version;
		String KernelID;
		String TACDenial;
		String TACOnline;
		String TACDefault;
		String FloorLimitCheck;
		String CLCDCVMTransLimitCheck;
		String CLNOCDCVMTransLimitCheck;
		String NoCVMLimit;
		String FloorLimit;
		String CLCDCVM_TransLimit;
		String CLNOCDCVM_TransLimit;
	}

	/**
	 * Path output buffer for SelectApp_Api; null until selectApplication first runs, and preCvm
	 * reads only index 0.
	 */
	private int[] m_path;

	public SwcfAisinoCtls_MIR(Context context) {
		mContext = context;
	}

	/**
	 * Returns false as soon as Init_Api gives a non-zero code; otherwise it clears the kernel's
	 * application list so later addApp calls start from an empty list. The ClearApp_Api result is
	 * not checked.
	 */
	boolean init() {
		int iRes;

		iRes = MIR.Init_Api();
		if (iRes != 0) {
			return false;
		}

		MIR.ClearApp_Api();
		return true;
	}

	/**
	 * All six tags must be present: item(0) returns null for a missing tag, the following
	 * getTextContent throws, and the catch turns that into false. A present but empty element
	 * yields an empty string.
	 */
	private boolean getParmsFromXML(String sXMLParams, STRING_SET_PARMS stParms) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(sXMLParams)));

			Element root = doc.getDocumentElement();
			stParms.CheckBlacklist = root.getElementsByTagName("CheckBlacklist").item(0).getTextContent();
			stParms.ForceOnline = root.getElementsByTagName("ForceOnline").item(0).getTextContent();
			stParms.DelayedAuthFlag = root.getElementsByTagName("DelayedAuthFlag").item(0).getTextContent();
			stParms.TermCapability = root.getElementsByTagName("TermCapability").item(0).getTextContent();
			stParms.TPMCap = root.getElementsByTagName("TPMCap").item(0).getTextContent();
			stParms.DETagList = root.getElementsByTagName("DETagList").item(0).getTextContent();
		} catch (Exception e) {
			SwcfUtils.LogString("Exception:", e.toString());
			return false;
		}

		return true;
	}

	private void logTermParam(MIR_TERM_PARAM prm) {
		SwcfUtils.LogString("MIR", "Set parameters:");
		SwcfUtils.LogByte("CheckBlacklist", prm.CheckBlacklist);
		SwcfUtils.LogByte("ForceOnline", prm.ForceOnline);
		SwcfUtils.LogByte("DelayedAuthFlag", prm.DelayedAuthFlag);
		SwcfUtils.LogBytes("TermCapability", prm.TermCapability);
		SwcfUtils.LogBytes("TPMCap", prm.TPMCap);
		SwcfUtils.LogBytes("DETagList", prm.DETagList);
	}

	/**
	 * Reads the kernel's current parameters first, so any element left empty in the XML keeps its
	 * existing value. For example <ForceOnline></ForceOnline> leaves ForceOnline as it was.
	 * Returns true only when SetParam_Api returns 0.
	 */
	public boolean setTermParam(String xmlParams) {
		STRING_SET_PARMS stParms = new STRING_SET_PARMS();
		if (!getParmsFromXML(xmlParams, stParms))
			return false;

		MIR_TERM_PARAM prm = new MIR_TERM_PARAM();
		MIR.GetParam_Api(prm);

		if (stParms.CheckBlacklist != null && !stParms.CheckBlacklist.isEmpty())
			prm.CheckBlacklist = SwcfUtils.setHexStrToByteField(stParms.CheckBlacklist, prm.CheckBlacklist);
		if (stParms.ForceOnline != null && !stParms.ForceOnline.isEmpty())
			prm.ForceOnline = SwcfUtils.setHexStrToByteField(stParms.ForceOnline, prm.ForceOnline);
		if (stParms.DelayedAuthFlag != null && !stParms.DelayedAuthFlag.isEmpty())
			prm.DelayedAuthFlag = SwcfUtils.setHexStrToByteField(stParms.DelayedAuthFlag, prm.DelayedAuthFlag);
		// Byte-array fields are filled in place by the helper, whereas single-byte fields above
		// get the converted value back and must assign it.
		if (stParms.TermCapability != null && !stParms.TermCapability.isEmpty())
			SwcfUtils.setHexStrToByteArrayField(stParms.TermCapability, prm.TermCapability);
		if (stParms.TPMCap != null && !stParms.TPMCap.isEmpty())
			SwcfUtils.setHexStrToByteArrayField(stParms.TPMCap, prm.TPMCap);
		if (stParms.DETagList != null && !stParms.DETagList.isEmpty())
			SwcfUtils.setHexStrToByteArrayField(stParms.DETagList, prm.DETagList);

		logTermParam(prm);
		return MIR.SetParam_Api(prm) == 0;
	}
	
	/**
	 * Read-modify-write of only TPMCap[1], leaving the other parameters as the kernel holds them.
	 * The re-read into a fresh struct after SetParam_Api makes the second log show what the kernel
	 * actually stored, since the set result itself is not checked.
	 */
	public void changeSecondByteDF55(String s) {
		MIR_TERM_PARAM prm = new MIR_TERM_PARAM();
		MIR.GetParam_Api(prm);
		logTermParam(prm);
		
		prm.TPMCap[1] =  SwcfUtils.setHexStrToByteField(s, prm.TPMCap[1]);
		
		MIR.SetParam_Api(prm);

		MIR_TERM_PARAM prmCheck = new MIR_TERM_PARAM();
		MIR.GetParam_Api(prmCheck);
		logTermParam(prmCheck);
	}

	/**
	 * All thirteen tags are required, with the same missing-tag behaviour as getParmsFromXML: the
	 * resulting exception is logged and reported as false.
	 */
	private boolean getAppFromXML(String sXMLAppParams, STRING_ADD_APP stApp) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(new InputSource(new StringReader(sXMLAppParams)));

			Element root = doc.getDocumentElement();
			stApp.AID = root.getElementsByTagName("AID").item(0).getTextContent();
			stApp.Version = root.getElementsByTagName("Version").item(0).getTextContent();
			stApp.KernelID = root.getElementsByTagName("KernelID").item(0).getTextContent();
			stApp.TACDenial = root.getElementsByTagName("TACDenial").item(0).getTextContent();
			stApp.TACOnline = root.getElementsByTagName("TACOnline").item(0).getTextContent();
			stApp.TACDefault = root.getElementsByTagName("TACDefault").item(0).getTextContent();
			stApp.FloorLimitCheck = root.getElementsByTagName("FloorLimitCheck").item(0).getTextContent();
			stApp.CLCDCVMTransLimitCheck = root.getElementsByTagName("CLCDCVMTransLimitCheck").item(0).getTextContent();
			stApp.CLNOCDCVMTransLimitCheck = root.getElementsByTagName("CLNOCDCVMTransLimitCheck").item(0).getTextContent();
			stApp.NoCVMLimit = root.getElementsByTagName("NoCVMLimit").item(0).getTextContent();
			stApp.FloorLimit = root.getElementsByTagName("FloorLimit").item(0).getTextContent();
			stApp.CLCDCVM_TransLimit = root.getElementsByTagName("CLCDCVM_TransLimit").item(0).getTextContent();
			stApp.CLNOCDCVM_TransLimit = root.getElementsByTagName("CLNOCDCVM_TransLimit").item(0).getTextContent();
		} catch (Exception e) {
			SwcfUtils.LogString("Exception:", e.toString());
			return false;
		}

		return true;
	}

	private void logAddApp(MIR_APPLIST app) {
		SwcfUtils.LogString("MIR", "Add application:");
		SwcfUtils.LogByte("AidLen", app.AidLen);
		SwcfUtils.LogBytes("AID", app.AID);
		SwcfUtils.LogBytes("Version", app.Version);
		SwcfUtils.LogByte("KernelID", app.KernelID);
		SwcfUtils.LogBytes("TACDenial", app.TACDenial);
		SwcfUtils.LogBytes("TACOnline", app.TACOnline);
		SwcfUtils.LogBytes("TACDefault", app.TACDefault);
		SwcfUtils.LogByte("FloorLimitCheck", app.FloorLimitCheck);
		SwcfUtils.LogByte("CLCDCVMTransLimitCheck", app.CLCDCVMTransLimitCheck);
		SwcfUtils.LogByte("CLNOCDCVMTransLimitCheck", app.CLNOCDCVMTransLimitCheck);
		SwcfUtils.LogInt("NoCVMLimit", app.NoCVMLimit);
		SwcfUtils.LogInt("FloorLimit", app.FloorLimit);
		SwcfUtils.LogInt("CLCDCVM_TransLimit", app.CLCDCVM_TransLimit);
		SwcfUtils.LogInt("CLNOCDCVM_TransLimit", app.CLNOCDCVM_TransLimit);
	}

	/**
	 * Unlike setTermParam, starts from a new MIR_APPLIST rather than current kernel state, so
	 * every field comes from the XML. Returns true only when AddApp_Api returns 0.
	 */
	public boolean addApp(String sXMLAppParams) {
		STRING_ADD_APP stApp = new STRING_ADD_APP();
		if (!getAppFromXML(sXMLAppParams, stApp))
			return false;

		MIR_APPLIST app = new MIR_APPLIST();
		
		// Two hex digits per byte: a 14-character AID string gives AidLen 7.
		app.AidLen = (byte) (stApp.AID.length() / 2); 
		SwcfUtils.setHexStrToByteArrayField(stApp.AID, app.AID);
		// Version is set only from strings of at least four characters, using the tail chosen by
		// getLastBytes; shorter strings leave Version as the new struct holds it.
		if (stApp.Version.length() >= 4) {
			SwcfUtils.setHexStrToByteArrayField(SwcfUtils.getLastBytes(stApp.Version, 4), app.Version);
		}
		app.KernelID =  SwcfUtils.setHexStrToByteField(stApp.KernelID, app.KernelID);		
		SwcfUtils.setHexStrToByteArrayField(stApp.TACDenial, app.TACDenial);
		SwcfUtils.setHexStrToByteArrayField(stApp.TACOnline, app.TACOnline);
		SwcfUtils.setHexStrToByteArrayField(stApp.TACDefault, app.TACDefault);
		app.FloorLimitCheck =  SwcfUtils.setHexStrToByteField(stApp.FloorLimitCheck, app.FloorLimitCheck);
		app.CLCDCVMTransLimitCheck =  SwcfUtils.setHexStrToByteField(stApp.CLCDCVMTransLimitCheck, app.CLCDCVMTransLimitCheck);
		app.CLNOCDCVMTransLimitCheck =  SwcfUtils.setHexStrToByteField(stApp.CLNOCDCVMTransLimitCheck, app.CLNOCDCVMTransLimitCheck);
		app.NoCVMLimit =  SwcfUtils.setStrToIntField(stApp.NoCVMLimit, app.NoCVMLimit);
		app.FloorLimit =  SwcfUtils.setStrToIntField(stApp.FloorLimit, app.FloorLimit);
		app.CLCDCVM_TransLimit =  SwcfUtils.setStrToIntField(stApp.CLCDCVM_TransLimit, app.CLCDCVM_TransLimit);
		app.CLNOCDCVM_TransLimit =  SwcfUtils.setStrToIntField(stApp.CLNOCDCVM_TransLimit, app.CLNOCDCVM_TransLimit);

		logAddApp(app);
        int iRes = MIR.AddApp_Api(app);
        if (iRes != 0) {
			return false;
		}

		return true;
	}

	/**
	 * The amount hex string is written into a fixed 6-byte buffer before PreProcess_Api. The
	 * kernel's code is returned unchanged in both branches, 0 meaning success; the branch only
	 * adds logging.
	 */
	public int preProcess(String sAuthAmount) {
		byte[] bAuthAmount = new byte[6];
		
		SwcfUtils.setHexStrToByteArrayField(sAuthAmount, bAuthAmount);
		SwcfUtils.LogBytes("authAmount", bAuthAmount);
	    int iRes = MIR.PreProcess_Api(bAuthAmount, null);
		if (iRes != 0) {
			SwcfUtils.LogInt("MIR.PreProcess_Api ret=", iRes);
			return iRes;
		}
		
		return iRes;
	}

	private void logPPSE(COMMON_PPSE_STATUS ppse) {
		SwcfUtils.LogString("COMMON_PPSE_STATUS", "MIR:");
		SwcfUtils.LogInt("retCode", ppse.retCode);
		SwcfUtils.LogBytes("SW", ppse.SW);
		SwcfUtils.LogInt("FCITemplateLen", ppse.FCITemplateLen);
		SwcfUtils.LogBytes("FCITemplate", ppse.FCITemplate);
	}

	/**
	 * A non-empty string is parsed as PPSE status XML, with all four tags required, and passed to
	 * SelectApp_Api. An empty string skips parsing and passes null instead, which is how
	 * MIR_InitAppApi re-selects.
	 */
	public boolean selectApplication(String sPpseString) {
		COMMON_PPSE_STATUS ppseStatus = new COMMON_PPSE_STATUS();
		
		if (sPpseString.length() != 0) {
			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new InputSource(new StringReader(sPpseString)));

				Element root = doc.getDocumentElement();
				String sRetCode = root.getElementsByTagName("retCode").item(0).getTextContent();
				String sSW = root.getElementsByTagName("SW").item(0).getTextContent();
				String sFCITemplateLen = root.getElementsByTagName("FCITemplateLen").item(0).getTextContent();
				String sFCITemplate = root.getElementsByTagName("FCITemplate").item(0).getTextContent();

				ppseStatus.retCode =  SwcfUtils.setStrToIntField(sRetCode, ppseStatus.retCode);
				SwcfUtils.setHexStrToByteArrayField(sSW, ppseStatus.SW);
				ppseStatus.FCITemplateLen =  SwcfUtils.setStrToIntField(sFCITemplateLen, ppseStatus.FCITemplateLen);
				SwcfUtils.setHexStrToByteArrayField(sFCITemplate, ppseStatus.FCITemplate);

				logPPSE(ppseStatus);
			} catch (Exception e) {
				SwcfUtils.LogString("Exception:", e.toString());
				return false;
			}
		}

		// A fresh array is allocated on every call, so m_path is replaced even when selection then
		// fails.
		m_path = new int[100];
		if (sPpseString.length() == 0) {
			ppseStatus = null;
		}
		int iRes = MIR.SelectApp_Api(ppseStatus, m_path);
		if (iRes != 0) {
			SwcfUtils.LogInt("MIR.SelectApp_Api ret=", iRes);
			return false;
		}
		return true;
	}
	
	/**
	 * Makes up to five InitApp_Api attempts. After each failure it re-selects with an empty PPSE
	 * string up to five times. Example: InitApp fails, the first reselection succeeds, iSelRetry
	 * is still 5, and the outer loop retries with 4 attempts left. The method returns false after
	 * the last failed InitApp even if reselection worked.
	 */
	private boolean MIR_InitAppApi() {
		int iInitRetry = 5;

		for (; iInitRetry > 0; iInitRetry--) {
			int iRes = MIR.InitApp_Api();
			if (iRes == 0)
				return true;

			SwcfUtils.LogInt("MIR.InitApp_Api ret=", iRes);
			int iSelRetry = 5;
			for (; iSelRetry > 0; iSelRetry--) {
				if (selectApplication(""))
					break;
			}
			// iSelRetry reaches 0 only when all five reselections failed; that abandons
			// initialisation at once.
			if (iSelRetry <= 0)
				break;
		}

		return false;
	}

	/**
	 * Runs the kernel steps in a fixed order. Any non-zero code from InitApp through
	 * RiskManagement returns an empty string. A TermActAnalyse failure is not fatal: needOnline is
	 * forced to 9 and the XML result is still built, then the beeper sounds.
	 */
	public String preCvm() {
		if (!MIR_InitAppApi())
			return "";

		int iRes = MIR.ReadAppData_Api();
		if (iRes != 0) {
			SwcfUtils.LogInt("MIR.ReadAppData_Api error=", iRes);
			return "";
		}

		iRes = MIR.ProcRestrictions_Api();
		if (iRes != 0) {
			SwcfUtils.LogInt("MIR.ProcRestrictions_Api error=", iRes);
			return "";
		}
		
		iRes = MIR.OfflineDataAuth_Api();
		if (iRes != 0) {
			SwcfUtils.LogInt("MIR.OfflineDataAuth_Api error=", iRes);
			return "";
		}

		// Single-element out parameter that VerifyCardholder_Api fills and that is reported
		// unchanged as <cvm>.
		int[] cvm = new int[1];
		iRes = MIR.VerifyCardholder_Api(cvm);
		if (iRes != 0) {
			SwcfUtils.LogInt("MIR.VerifyCardholder_Api error=", iRes);
			return "";
		}

		iRes = MIR.RiskManagement_Api();
		if (iRes != 0) {
			SwcfUtils.LogInt("MIR.RiskManagement_Api error=", iRes);
			return "";
		}

		int[] needOnline = new int[1];
		iRes = MIR.TermActAnalyse_Api(needOnline);
		// Logged before the error check so the value the kernel wrote is visible even when it is
		// then overwritten with 9.
		SwcfUtils.LogInt("MIR.TermActAnalyse_Api needOnline=", needOnline[0]);

		if (iRes != 0) {
			SwcfUtils.LogInt("MIR.TermActAnalyse_Api error=", iRes);
			needOnline[0] = 9;
		}

		// Result shape is
		// <CtlsData><path>…</path><cvm>…</cvm><needOnline>…</needOnline></CtlsData>, built by
		// plain concatenation of integers, so no escaping is needed.
		String sXmlResult = "<CtlsData>";
		
		sXmlResult += "<path>" + Integer.toString(m_path[0]) + "</path>";
		sXmlResult += "<cvm>" + Integer.toString(cvm[0]) + "</cvm>";
		sXmlResult += "<needOnline>" + Integer.toString(needOnline[0]) + "</needOnline>";
		sXmlResult += "</CtlsData>";
		new SwcfAisinoBeeper().beep(880, 100);
		return sXmlResult;
	}
}
