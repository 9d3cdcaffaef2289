/*
 * Drives a contactless card kernel, reached through the static qUICS API, from XML strings.
 * setTermParam and addApp parse XML into string holders, convert them into the kernel's parameter
 * and application structures, log them and pass them to the kernel; init readies the kernel and
 * clears its application list. preProcess, selectApplication and preCvm then run a transaction
 * step by step, with preCvm returning its results as a small XML string. The only shared state is
 * inside the kernel, and nothing in this class checks the order in which the methods are called.
 */
package org.elreria.devices.Contactless;

import android.content.Context;

import com.vanstone.l2.COMMON_PPSE_STATUS;
import com.vanstone.l2.QUICS_APPLIST;
import com.vanstone.l2.QUICS_TERM_PARAM;
import com.vanstone.l2.qUICS;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elreria.devices.SwcfAisinoBeeper;
import org.elreria.devices.SwcfUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SwcfAisinoCtls_CUP {

	private Context mContext;
	
	public SwcfAisinoCtls_CUP(Context context) {
		mContext = context;
	}
	
 	/**
 	 * Clears the application list only after Init_Api returns 0, so a failed init leaves the
 	 * existing list untouched and reports false.
 	 */
 	boolean init()
	{
		boolean result = false;
		int iRes = qUICS.Init_Api();
		if(iRes == 0)
		{
			qUICS.ClearApp_Api();
			result = true;
		}
		return result;
	}

	//-----------------------------------------------------------------

	private class STRING_SET_PARMS
	{
		//--EMV Parms
		String Capability;
		/**
		 * Each field holds the raw text of the XML element of the same name, before any hex
		 * conversion.
		 */
		String ExCapability;
		String TTQ;
		//--Trans Parms
		String bCheckBlacklist;
		String ForceOnline;
		String GetDataPIN;
		String bSupportAccTypeSel;
		String TermIsSupEct;
		String bSurportSM;
		String bNotSurportCVM;
		String EnAutoSel;
	}
	
	/**
	 * Each value is read from the first element with that tag anywhere under the root. If a tag is
	 * missing, item(0) is null and the resulting exception is caught, so the method returns false.
	 * Fields read before the missing one stay set, but callers discard the holder on false.
	 */
	private boolean getParmsFromXML(String xml, STRING_SET_PARMS stParms)
	{
		boolean isOK = false;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));

			Document doc = db.parse(is);
			Element root = doc.getDocumentElement();

			stParms.Capability = root.getElementsByTagName("Capability").item(0).getTextContent();
			stParms.ExCapability = root.getElementsByTagName("ExCapability").item(0).getTextContent();
			stParms.TTQ = root.getElementsByTagName("TTQ").item(0).getTextContent();
			stParms.bCheckBlacklist = root.getElementsByTagName("bCheckBlacklist").item(0).getTextContent();
			stParms.ForceOnline = root.getElementsByTagName("ForceOnline").item(0).getTextContent();
			stParms.GetDataPIN = root.getElementsByTagName("GetDataPIN").item(0).getTextContent();
			stParms.bSupportAccTypeSel = root.getElementsByTagName("bSupportAccTypeSel").item(0).getTextContent();
			stParms.TermIsSupEct = root.getElementsByTagName("TermIsSupEct").item(0).getTextContent();
			stParms.bSurportSM = root.getElementsByTagName("bSurportSM").item(0).getTextContent();
			stParms.bNotSurportCVM = root.getElementsByTagName("bNotSurportCVM").item(0).getTextContent();
			stParms.EnAutoSel = root.getElementsByTagName("EnAutoSel").item(0).getTextContent();

			isOK = true;
		} catch (Exception e) {
			SwcfUtils.LogString("Exception:", e.toString());
		}
		return isOK;
	}
	
	/**
	 * Logs the structure after the XML values are merged in, so the log shows exactly what is
	 * handed to SetParam_Api.
	 */
	private void logTermParam(QUICS_TERM_PARAM prm)
	{
		SwcfUtils.LogString("CUP", "Set parameters:");
		SwcfUtils.LogBytes("Capability", prm.Capability);
		SwcfUtils.LogBytes("ExCapability", prm.ExCapability);
		SwcfUtils.LogBytes("TTQ", prm.TTQ);
		SwcfUtils.LogByte("bCheckBlacklist", prm.bCheckBlacklist);
		SwcfUtils.LogByte("ForceOnline", prm.ForceOnline);
		SwcfUtils.LogByte("GetDataPIN", prm.GetDataPIN);
		SwcfUtils.LogByte("bSupportAccTypeSel", prm.bSupportAccTypeSel);
		SwcfUtils.LogByte("TermIsSupEct", prm.TermIsSupEct);
		SwcfUtils.LogByte("bSurportSM", prm.bSurportSM);
		SwcfUtils.LogByte("bNotSurportCVM", prm.bNotSurportCVM);
		SwcfUtils.LogByte("EnAutoSel", prm.EnAutoSel);
	}
	
	/**
	 * Returns false when the XML cannot be read or the kernel refuses the parameters.
	 */
	public boolean setTermParam(String xml)
	{
		boolean isOK = false;

		STRING_SET_PARMS stParms = new STRING_SET_PARMS();
		if (!getParmsFromXML(xml, stParms))
			return isOK;
		
		// Reads the kernel's current settings first, so any structure member this method does not
		// assign keeps its present value when the whole structure is written back.
		QUICS_TERM_PARAM prm = new QUICS_TERM_PARAM();
		qUICS.GetParam_Api(prm);
		
		//--EMV Parms
		SwcfUtils.setHexStrToByteArrayField(stParms.Capability, prm.Capability);
		// The array fields are filled in place through their existing references; the single-byte
		// fields below are reassigned from the helper's return value, which also receives the
		// current value.
		SwcfUtils.setHexStrToByteArrayField(stParms.ExCapability, prm.ExCapability);
		SwcfUtils.setHexStrToByteArrayField(stParms.TTQ, prm.TTQ);
		//--Trans Parms
		prm.bCheckBlacklist = SwcfUtils.setHexStrToByteField(stParms.bCheckBlacklist, prm.bCheckBlacklist);
		prm.ForceOnline = SwcfUtils.setHexStrToByteField(stParms.ForceOnline, prm.ForceOnline);
		prm.GetDataPIN = SwcfUtils.setHexStrToByteField(stParms.GetDataPIN, prm.GetDataPIN);
		prm.bSupportAccTypeSel = SwcfUtils.setHexStrToByteField(stParms.bSupportAccTypeSel, prm.bSupportAccTypeSel);
		prm.TermIsSupEct = SwcfUtils.setHexStrToByteField(stParms.TermIsSupEct, prm.TermIsSupEct);
		prm.bSurportSM = SwcfUtils.setHexStrToByteField(stParms.bSurportSM, prm.bSurportSM);
		prm.bNotSurportCVM = SwcfUtils.setHexStrToByteField(stParms.bNotSurportCVM, prm.bNotSurportCVM);
		prm.EnAutoSel = SwcfUtils.setHexStrToByteField(stParms.EnAutoSel, prm.EnAutoSel);
		
		logTermParam(prm);
		
		// The kernel's result code is turned into a boolean, so any nonzero code is reported
		// simply as false.
		isOK = qUICS.SetParam_Api(prm) == 0;
		return isOK;
	}	
	
	//-----------------------------------------------------------------	

	
	
	private class STRING_ADD_APP
	{
		/**
		 * Text of each XML element, taken before conversion; addApp copies only some of these into
		 * the kernel's structure.
		 */
		String AID;
		String Version;
		String SelFlag;
		String bStatusCheck;
		String bHasFloorLimit;
		String TermFloorLimit;
		String TransLimit;
		String CVMLimit;
		String FloorLimit;
		String priority;
	}
	
	/**
	 * Follows the same first-match tag lookup as getParmsFromXML. A missing tag makes item(0)
	 * null, and the caught exception turns into a false return.
	 */
	private boolean getAppFromXML(String xml, STRING_ADD_APP stApp)
	{
		boolean isOK = false;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));

			Document doc = db.parse(is);
			Element root = doc.getDocumentElement();

			stApp.AID = root.getElementsByTagName("AID").item(0).getTextContent();
			stApp.Version = root.getElementsByTagName("Version").item(0).getTextContent();
			stApp.SelFlag = root.getElementsByTagName("SelFlag").item(0).getTextContent();
			stApp.bStatusCheck = root.getElementsByTagName("bStatusCheck").item(0).getTextContent();
			stApp.bHasFloorLimit = root.getElementsByTagName("bHasFloorLimit").item(0).getTextContent();
			stApp.TermFloorLimit = root.getElementsByTagName("TermFloorLimit").item(0).getTextContent();
			stApp.TransLimit = root.getElementsByTagName("TransLimit").item(0).getTextContent();
			stApp.CVMLimit = root.getElementsByTagName("CVMLimit").item(0).getTextContent();
			stApp.FloorLimit = root.getElementsByTagName("FloorLimit").item(0).getTextContent();
			stApp.priority = root.getElementsByTagName("priority").item(0).getTextContent();

			isOK = true;
		} catch (Exception e) {
			SwcfUtils.LogString("Exception:", e.toString());
		}
		return isOK;
	}
	
	private void logAddApp(QUICS_APPLIST app)
	{
		SwcfUtils.LogString("CUP", "Add application:");
		SwcfUtils.LogByte("AidLen", app.AidLen);
		SwcfUtils.LogBytes("AID", app.AID);
		SwcfUtils.LogBytes("Version", app.Version);
		SwcfUtils.LogByte("SelFlag", app.SelFlag);
		SwcfUtils.LogByte("bStatusCheck", app.bStatusCheck);
		SwcfUtils.LogByte("bHasFloorLimit", app.bHasFloorLimit);
		SwcfUtils.LogInt("TermFloorLimit", app.TermFloorLimit);
		SwcfUtils.LogInt("TransLimit", app.TransLimit);
		SwcfUtils.LogInt("CVMLimit", app.CVMLimit);
		SwcfUtils.LogInt("FloorLimit", app.FloorLimit);
		SwcfUtils.LogByte("priority", app.priority);
	}
	/**
	 * Parses the XML, then fills a fresh QUICS_APPLIST and registers it with AddApp_Api. Returns
	 * true only if that call returns 0, and false straight away if the XML cannot be read.
	 */
	boolean addApp(String xml)
	{
		boolean result = false;
		
		STRING_ADD_APP stApp = new STRING_ADD_APP();
		if (!getAppFromXML(xml, stApp))
			return result;

		QUICS_APPLIST app = new QUICS_APPLIST();
		
		// The AID arrives as hex text with two characters per byte, so for example
		// "A000000333010101" (16 characters) gives AidLen 8.
		app.AidLen = (byte) (stApp.AID.length() / 2);
		SwcfUtils.setHexStrToByteArrayField(stApp.AID, app.AID);
		// Only a Version string of at least four characters goes through getLastBytes with 4;
		// shorter text leaves app.Version as the new structure created it.
		if (stApp.Version.length() >= 4)
			SwcfUtils.setHexStrToByteArrayField(SwcfUtils.getLastBytes(stApp.Version, 4), app.Version);
		app.bHasFloorLimit = SwcfUtils.setHexStrToByteField(stApp.bHasFloorLimit, app.bHasFloorLimit);
		// The four limits are read with setStrToIntField rather than the hex helpers, and each
		// call also receives the field's current value.
		app.TermFloorLimit = SwcfUtils.setStrToIntField(stApp.TermFloorLimit, app.TermFloorLimit);
		app.TransLimit = SwcfUtils.setStrToIntField(stApp.TransLimit, app.TransLimit);
		app.CVMLimit = SwcfUtils.setStrToIntField(stApp.CVMLimit, app.CVMLimit);
		app.FloorLimit = SwcfUtils.setStrToIntField(stApp.FloorLimit, app.FloorLimit);
		
		logAddApp(app);

		int iRes = qUICS.AddApp_Api(app);
		if(iRes==0)
			result = true;
		return result;
	}
	//-----------------------------------------------------------------
		
	public int preProcess(String authAmount)
	{
		// The amount goes into a fixed six-byte buffer as hex text, so twelve characters such as
		// "000000001000" fill it. The kernel's return code is passed back to the caller unchanged,
		// and null is given as the second argument.
		byte[] bAuthAmount = new byte[6];
		SwcfUtils.setHexStrToByteArrayField(authAmount, bAuthAmount);
		return qUICS.PreProcess_Api(bAuthAmount,null);
	}
	
	private void logPPSE(COMMON_PPSE_STATUS ppse)
	{
		SwcfUtils.LogString("COMMON_PPSE_STATUS", "CUP:");
		SwcfUtils.LogInt("retCode", ppse.retCode);
		SwcfUtils.LogBytes("SW", ppse.SW);
		SwcfUtils.LogInt("FCITemplateLen", ppse.FCITemplateLen);
		SwcfUtils.LogBytes("FCITemplate", ppse.FCITemplate);
	}	
		
	/**
	 * Rebuilds the PPSE status from XML instead of reading a card response here. Any parse or
	 * lookup failure returns false before SelectApp_Api is called.
	 */
	public boolean selectApplication(String xml)
	{
		boolean result = false;
		COMMON_PPSE_STATUS comPPSEStatus = new COMMON_PPSE_STATUS();
		
		//---------------------
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();

			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(xml));

			Document doc = db.parse(is);
			Element root = doc.getDocumentElement();

			String retCode = root.getElementsByTagName("retCode").item(0).getTextContent();
			String SW = root.getElementsByTagName("SW").item(0).getTextContent();
			String FCITemplateLen = root.getElementsByTagName("FCITemplateLen").item(0).getTextContent();
			String FCITemplate = root.getElementsByTagName("FCITemplate").item(0).getTextContent();

			// retCode and FCITemplateLen are read as integers, while SW and FCITemplate are hex
			// text copied into the structure's existing arrays.
			comPPSEStatus.retCode = SwcfUtils.setStrToIntField(retCode, comPPSEStatus.retCode);
			SwcfUtils.setHexStrToByteArrayField(SW, comPPSEStatus.SW);
			comPPSEStatus.FCITemplateLen = SwcfUtils.setStrToIntField(FCITemplateLen, comPPSEStatus.FCITemplateLen);
			SwcfUtils.setHexStrToByteArrayField(FCITemplate, comPPSEStatus.FCITemplate);

		} catch (Exception e) {
			SwcfUtils.LogString("Exception:", e.toString());
			return result;
		}
		logPPSE(comPPSEStatus);
		//---------------------
        int iRes=qUICS.SelectApp_Api(comPPSEStatus,0);
		// A nonzero result is logged with its code, but the caller receives only false.
		if(iRes!=0)
		{
			SwcfUtils.LogInt("qUICS.SelectApp_Api error=",iRes);
		}
		else
			result = true;

		return result;
	}

	/**
	 * Runs InitApp_Api, ReadAppData_Api, OfflineDataAuth_Api and VerifyCardholder_Api in that
	 * order. The first nonzero code is logged and makes the method return an empty string, so
	 * callers must treat "" as failure.
	 */
	public String preCvm()
	{
		String strRes = "";
		int iRes;
		int[] path = new int[1];
		iRes = qUICS.InitApp_Api(path);
        if(iRes!=0)
		{
        	SwcfUtils.LogInt("qUICS.InitApp_Api error=",iRes);
			return strRes;
		}

        // Overwrites whatever InitApp_Api stored in path[0], so the path reported in the result
        // XML is always 1.
        path[0] = 1;
        
		iRes = qUICS.ReadAppData_Api();
		if(iRes!=0)
		{
			SwcfUtils.LogInt("qUICS.ReadAppData_Api error=",iRes);
			return strRes;
		}

		iRes = qUICS.OfflineDataAuth_Api();
		if(iRes!=0)
		{
			SwcfUtils.LogInt("qUICS.OfflineDataAuth_Api error=",iRes);
			return strRes;
		}

        // One-element arrays act as output slots that VerifyCardholder_Api fills.
        int[] cvm = new int[1];
        int[] needOnline = new int[1];
		iRes = qUICS.VerifyCardholder_Api(cvm, needOnline);
		if(iRes!=0)
		{
			SwcfUtils.LogInt("qUICS.VerifyCardholder_Api error=",iRes);
			return strRes;
		}
		
		//--Result
		strRes = "<CtlsData>";
		strRes += "<path>";
		strRes += Integer.toString(path[0]);
		strRes += "</path>";
		
		strRes += "<cvm>";
		strRes += Integer.toString(cvm[0]);
		strRes += "</cvm>";
		
		strRes += "<needOnline>";
		strRes += Integer.toString(needOnline[0]);
		strRes += "</needOnline>";

		strRes += "</CtlsData>";
		
		// The beep with arguments 880 and 100 sounds only when all four steps have returned 0.
		new SwcfAisinoBeeper().beep(880, 100);

		return strRes;
	}

}
