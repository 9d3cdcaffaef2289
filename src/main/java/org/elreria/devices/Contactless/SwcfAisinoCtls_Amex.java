/*
 * Drives the AMEX contactless kernel of the vanstone L2 library from XML strings. Terminal
 * parameters and application entries arrive as XML, are read tag by tag into plain string holders,
 * converted through the SwcfUtils helpers into the kernel's structs, logged, and handed to the
 * kernel API. A transaction then calls preProcess with the amount, selectApplication with the PPSE
 * result, and preCvm, which runs the remaining kernel steps in a fixed order and returns an XML
 * summary. The class stores only the Context; progress between calls is held behind the static
 * AMEX methods, so the call order matters.
 */
package org.elreria.devices.Contactless;

import android.content.Context;

import com.vanstone.l2.AMEX;
import com.vanstone.l2.AMEX_APPLIST;
import com.vanstone.l2.AMEX_TERM_PARAM;
import com.vanstone.l2.COMMON_PPSE_STATUS;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.elreria.devices.SwcfAisinoBeeper;
import org.elreria.devices.SwcfUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SwcfAisinoCtls_Amex {
	
	/**
	 * Raw tag text for the terminal parameters, kept as strings until setTermParam converts each
	 * one into the matching AMEX_TERM_PARAM field. Checked, FloorLimit, CLTransLimit and CVMLimit
	 * end up in the nested DynDefultLimt struct.
	 */
	private class STRING_SET_PARMS 
	{
		String	ClCapbilities;
		String	EnhancedClCapbilities;
		String	TermCapability;
		String	Checked;
		String	FloorLimit;
		String	CLTransLimit;
		String	CVMLimit;
		String	CheckBlacklist;
		String	ForceOnline;			
		String	DelayedAuthFlag;
		String	MagStripeOnlyFlag;
	}
    
    /**
     * Raw tag text for one application entry, converted by addApp into an AMEX_APPLIST.
     */
    private class STRING_ADD_APP 
    {
		String	AID;/*应用标识符*/
		String	Version;
		String	KernelID;
		String	KernelConfig;
		String	TACDenial;
		String	TACOnline;
		String	TACDefault;
		String	TransLimitCheck;
		String	CVMLimitCheck;
		String	FloorLimitCheck;
		String	TermFloorLimit;
		String	CVMLimit;
		String	FloorLimit;
		String	CLTransLimit;
    }
    
	private Context mContext;
	
	public SwcfAisinoCtls_Amex(Context context)
	{		
		mContext = context;
	}
	
	/**
	 * Returns false as soon as Init_Api reports a nonzero code, and in that case ClearApp_Api is
	 * not called. The result of ClearApp_Api is ignored, so a successful Init_Api is enough to
	 * return true.
	 */
	boolean init()
	{
        int iRes = AMEX.Init_Api();  
        if (iRes != 0)
        {
        	return false;
        }
        AMEX.ClearApp_Api();
		
		return true;
	}
	
	/**
	 * Every tag must be present: item(0) returns null for a missing tag, and getTextContent on it
	 * throws a NullPointerException, which the catch turns into false. getElementsByTagName
	 * searches all descendants, so a repeated tag yields its first occurrence in document order.
	 * Text is taken as-is, including any surrounding whitespace.
	 */
	private boolean getParmsFromXML(String parmsXML, STRING_SET_PARMS stParms)
	{
		try 
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			DocumentBuilder db = dbf.newDocumentBuilder(); 
			Document doc = db.parse(new InputSource(new StringReader(parmsXML)));
			Element root = doc.getDocumentElement();
			
			stParms.ClCapbilities 			= root.getElementsByTagName("ClCapbilities").item(0).getTextContent();
			stParms.EnhancedClCapbilities 	= root.getElementsByTagName("EnhancedClCapbilities").item(0).getTextContent();
			stParms.TermCapability 			= root.getElementsByTagName("TermCapability").item(0).getTextContent();
			stParms.Checked 				= root.getElementsByTagName("Checked").item(0).getTextContent();
			stParms.FloorLimit 				= root.getElementsByTagName("FloorLimit").item(0).getTextContent();
			stParms.CLTransLimit 			= root.getElementsByTagName("CLTransLimit").item(0).getTextContent();
			stParms.CVMLimit 				= root.getElementsByTagName("CVMLimit").item(0).getTextContent();
			stParms.CheckBlacklist 			= root.getElementsByTagName("CheckBlacklist").item(0).getTextContent();
			stParms.ForceOnline 			= root.getElementsByTagName("ForceOnline").item(0).getTextContent();			
			stParms.DelayedAuthFlag 		= root.getElementsByTagName("DelayedAuthFlag").item(0).getTextContent();
			stParms.MagStripeOnlyFlag 		= root.getElementsByTagName("MagStripeOnlyFlag").item(0).getTextContent();
		}
		catch (Exception e)
		{
			// Parse errors and missing tags both end here, and the exception text is the only
			// trace of which one happened.
			SwcfUtils.LogString("Exception:", e.toString());
			return false;
		}
		
		return true;
	}
	
    /**
     * Logs the struct after conversion, so the output shows the values actually sent to the kernel
     * rather than the XML text.
     */
    private void logTermParam(AMEX_TERM_PARAM prm)
    {
    	SwcfUtils.LogString("AMEX", "Set parameters:");
    	SwcfUtils.LogByte("ClCapbilities", prm.ClCapbilities);
    	SwcfUtils.LogBytes("EnhancedClCapbilities", prm.EnhancedClCapbilities);
    	SwcfUtils.LogBytes("TermCapability", prm.TermCapability);
    	SwcfUtils.LogByte("DynDefultLimt.Checked", prm.DynDefultLimt.Checked);
    	SwcfUtils.LogInt("DynDefultLimt.FloorLimit", prm.DynDefultLimt.FloorLimit);
    	SwcfUtils.LogInt("DynDefultLimt.CLTransLimit", prm.DynDefultLimt.CLTransLimit);
    	SwcfUtils.LogInt("DynDefultLimt.CVMLimit", prm.DynDefultLimt.CVMLimit);
    	SwcfUtils.LogByte("CheckBlacklist", prm.CheckBlacklist);
    	SwcfUtils.LogByte("ForceOnline", prm.ForceOnline);
    	SwcfUtils.LogByte("DelayedAuthFlag", prm.DelayedAuthFlag);
    	SwcfUtils.LogByte("MagStripeOnlyFlag", prm.MagStripeOnlyFlag);
    }	    
    
	/**
	 * Reads the kernel's current parameters first, so each helper receives the existing field
	 * value along with the XML string. All fields are then overwritten from the XML before the
	 * struct is written back. If the XML cannot be parsed, the kernel is not touched.
	 */
	public boolean setTermParam(String xmlParms)
	{
		STRING_SET_PARMS stParms = new STRING_SET_PARMS();
		if (getParmsFromXML(xmlParms,  stParms) == false)
		{
			return false;
		}
		
		AMEX_TERM_PARAM prm = new AMEX_TERM_PARAM();
		AMEX.GetParam_Api(prm);
					
		prm.ClCapbilities 							= SwcfUtils.setHexStrToByteField(stParms.ClCapbilities, prm.ClCapbilities);
		 // The array fields are passed to the helper to be filled; its return value is not used.
		 SwcfUtils.setHexStrToByteArrayField(stParms.EnhancedClCapbilities, prm.EnhancedClCapbilities);
		 SwcfUtils.setHexStrToByteArrayField(stParms.TermCapability, prm.TermCapability);
		prm.DynDefultLimt.Checked 					= SwcfUtils.setHexStrToByteField(stParms.Checked, prm.DynDefultLimt.Checked);
		prm.DynDefultLimt.FloorLimit 				= SwcfUtils.setStrToIntField(stParms.FloorLimit, prm.DynDefultLimt.FloorLimit);
		prm.DynDefultLimt.CLTransLimit 				= SwcfUtils.setStrToIntField(stParms.CLTransLimit, prm.DynDefultLimt.CLTransLimit);
		prm.DynDefultLimt.CVMLimit 					= SwcfUtils.setStrToIntField(stParms.CVMLimit, prm.DynDefultLimt.CVMLimit);
		prm.CheckBlacklist 							= SwcfUtils.setHexStrToByteField(stParms.CheckBlacklist, prm.CheckBlacklist);
		prm.ForceOnline 							= SwcfUtils.setHexStrToByteField(stParms.ForceOnline, prm.ForceOnline);			
		prm.DelayedAuthFlag 						= SwcfUtils.setHexStrToByteField(stParms.DelayedAuthFlag, prm.DelayedAuthFlag);
		prm.MagStripeOnlyFlag 						= SwcfUtils.setHexStrToByteField(stParms.MagStripeOnlyFlag, prm.MagStripeOnlyFlag);
		
		// Logging happens before SetParam_Api, so the values appear in the log even when the
		// kernel rejects them.
		logTermParam(prm);
		
	    return AMEX.SetParam_Api(prm) == 0;
	}
	
	/**
	 * Matching is by exact tag name, so the FloorLimit tag does not pick up TermFloorLimit. A
	 * missing tag makes item(0) null and the method returns false, as in getParmsFromXML.
	 */
	private boolean getAppFromXML(String appXML, STRING_ADD_APP stApp)
	{
		try 
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			DocumentBuilder db = dbf.newDocumentBuilder(); 
			Document doc = db.parse(new InputSource(new StringReader(appXML)));
			Element root = doc.getDocumentElement();
			
			stApp.AID 				= root.getElementsByTagName("AID").item(0).getTextContent();
			stApp.Version			= root.getElementsByTagName("Version").item(0).getTextContent();
			stApp.KernelID 			= root.getElementsByTagName("KernelID").item(0).getTextContent();
			stApp.KernelConfig 		= root.getElementsByTagName("KernelConfig").item(0).getTextContent();
			stApp.TACDenial 		= root.getElementsByTagName("TACDenial").item(0).getTextContent();
			stApp.TACOnline 		= root.getElementsByTagName("TACOnline").item(0).getTextContent();
			stApp.TACDefault 		= root.getElementsByTagName("TACDefault").item(0).getTextContent();
			stApp.TransLimitCheck 	= root.getElementsByTagName("TransLimitCheck").item(0).getTextContent();
			stApp.CVMLimitCheck 	= root.getElementsByTagName("CVMLimitCheck").item(0).getTextContent();
			stApp.FloorLimitCheck 	= root.getElementsByTagName("FloorLimitCheck").item(0).getTextContent();
			stApp.TermFloorLimit 	= root.getElementsByTagName("TermFloorLimit").item(0).getTextContent();
			stApp.CVMLimit 			= root.getElementsByTagName("CVMLimit").item(0).getTextContent();
			stApp.FloorLimit 		= root.getElementsByTagName("FloorLimit").item(0).getTextContent();
			stApp.CLTransLimit 		= root.getElementsByTagName("CLTransLimit").item(0).getTextContent();
		}
		catch (Exception e)
		{
			SwcfUtils.LogString("Exception:", e.toString());
			return false;
		}
		
		return true;
	}
	
	private void logAddApp(AMEX_APPLIST app)
	{
    	SwcfUtils.LogString("AMEX", "Add application:");
    	SwcfUtils.LogByte("AidLen", app.AidLen);
    	SwcfUtils.LogBytes("AID", app.AID);
    	SwcfUtils.LogBytes("Version", app.Version);
    	SwcfUtils.LogByte("KernelID", app.KernelID);
    	SwcfUtils.LogByte("KernelConfig", app.KernelConfig);
    	SwcfUtils.LogBytes("TACDenial", app.TACDenial);
    	SwcfUtils.LogBytes("TACOnline", app.TACOnline);
    	SwcfUtils.LogBytes("TACDefault", app.TACDefault);
    	SwcfUtils.LogByte("TransLimitCheck", app.TransLimitCheck);
    	SwcfUtils.LogByte("CVMLimitCheck", app.CVMLimitCheck);
    	SwcfUtils.LogByte("FloorLimitCheck", app.FloorLimitCheck);
    	SwcfUtils.LogInt("TermFloorLimit", app.TermFloorLimit);
    	SwcfUtils.LogInt("CVMLimit", app.CVMLimit);
    	SwcfUtils.LogInt("FloorLimit", app.FloorLimit);
    	SwcfUtils.LogInt("CLTransLimit", app.CLTransLimit);
   		
	}
	
	/**
	 * Unlike setTermParam, this starts from a freshly constructed AMEX_APPLIST instead of reading
	 * anything back from the kernel.
	 */
	boolean addApp(String appXML)
	{
		STRING_ADD_APP stApp = new STRING_ADD_APP();
		if (getAppFromXML(appXML,  stApp) == false)
		{
			return false;
		}
		
		AMEX_APPLIST app = new AMEX_APPLIST();
		// Two hex digits make one byte, so the 16-digit AID "A000000025010801" gives an AidLen of
		// 8. An odd-length string rounds down, so 15 digits gives 7.
		app.AidLen = (byte) (stApp.AID.length() / 2);
		SwcfUtils.setHexStrToByteArrayField(stApp.AID, app.AID);
		//only the last 4 hex digits of the version are used
		if (stApp.Version.length() >= 4)
		{
			SwcfUtils.setHexStrToByteArrayField(SwcfUtils.getLastBytes(stApp.Version, 4), app.Version);
		}
		
		app.KernelID = SwcfUtils.setHexStrToByteField(stApp.KernelID, app.KernelID); 
		app.KernelConfig = SwcfUtils.setHexStrToByteField(stApp.KernelConfig, app.KernelConfig);
		SwcfUtils.setHexStrToByteArrayField(stApp.TACDenial, app.TACDenial);
		SwcfUtils.setHexStrToByteArrayField(stApp.TACOnline, app.TACOnline);
		SwcfUtils.setHexStrToByteArrayField(stApp.TACDefault, app.TACDefault);
		app.TransLimitCheck = SwcfUtils.setHexStrToByteField(stApp.TransLimitCheck, app.TransLimitCheck); 
		app.CVMLimitCheck = SwcfUtils.setHexStrToByteField(stApp.CVMLimitCheck, app.CVMLimitCheck);
		app.FloorLimitCheck = SwcfUtils.setHexStrToByteField(stApp.FloorLimitCheck, app.FloorLimitCheck); 
		app.TermFloorLimit = SwcfUtils.setStrToIntField(stApp.TermFloorLimit, app.TermFloorLimit); 
		app.CVMLimit = SwcfUtils.setStrToIntField(stApp.CVMLimit, app.CVMLimit);
		app.FloorLimit = SwcfUtils.setStrToIntField(stApp.FloorLimit, app.FloorLimit); 
		app.CLTransLimit = SwcfUtils.setStrToIntField(stApp.CLTransLimit, app.CLTransLimit);
		
		logAddApp(app);
		
		// Any nonzero code from the kernel becomes false; the code itself is neither logged nor
		// returned.
		int iRes = AMEX.AddApp_Api(app); 
                                                                                                                                                                                      
        if (iRes != 0)
        {
        	return false;
        }
		
		return true;
	}	
	
	
	/**
	 * The 12 hex digits fill the 6-byte buffer, two digits per byte. The kernel's code is returned
	 * unchanged, so the caller must check it against 0 itself.
	 */
	public int preProcess(String authAmount)//"000000000100"
	{
        byte[] bAuthAmount = new byte[6];
        SwcfUtils.setHexStrToByteArrayField(authAmount, bAuthAmount);
        
        return AMEX.PreProcess_Api(bAuthAmount, null );
	}

	
    private void logPPSE(COMMON_PPSE_STATUS ppse)
    {
    	SwcfUtils.LogString("COMMON_PPSE_STATUS", "AMEX:");
    	SwcfUtils.LogInt("retCode", ppse.retCode);
    	SwcfUtils.LogBytes("SW", ppse.SW);
    	SwcfUtils.LogInt("FCITemplateLen", ppse.FCITemplateLen);
    	SwcfUtils.LogBytes("FCITemplate", ppse.FCITemplate);
    }   
    
	//param:
/*	<ppse>
		<retCode>1</retCode>
		<SW>4F</SW>
		<FCITemplateLen>18</FCITemplateLen>
		<FCITemplate>33333333</FCITemplate>
	</ppse>

	*/
	
	public boolean selectApplication(String ppseStatusXML)
	{   
		// The XML text is converted into this struct, which is then passed to SelectApp_Api.
		COMMON_PPSE_STATUS ppseStatus = new COMMON_PPSE_STATUS();
		
		try 
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance(); 
			DocumentBuilder db = dbf.newDocumentBuilder(); 
			Document doc = db.parse(new InputSource(new StringReader(ppseStatusXML)));
			Element root = doc.getDocumentElement();
			
			String retCode 			= root.getElementsByTagName("retCode").item(0).getTextContent();
			String SW 				= root.getElementsByTagName("SW").item(0).getTextContent();
			String FCITemplateLen 	= root.getElementsByTagName("FCITemplateLen").item(0).getTextContent();
			String FCITemplate 		= root.getElementsByTagName("FCITemplate").item(0).getTextContent();
		
			// retCode and FCITemplateLen are read as integers, while SW and FCITemplate are read
			// as hex strings filled into byte arrays.
			ppseStatus.retCode = SwcfUtils.setStrToIntField(retCode, ppseStatus.retCode);
			SwcfUtils.setHexStrToByteArrayField(SW, ppseStatus.SW);
			ppseStatus.FCITemplateLen = SwcfUtils.setStrToIntField(FCITemplateLen, ppseStatus.FCITemplateLen);
			SwcfUtils.setHexStrToByteArrayField(FCITemplate, ppseStatus.FCITemplate);
		}
		catch (Exception e)
		{
			SwcfUtils.LogString("Exception:", e.toString());
			return false;
		}
		
		// The kernel call sits outside the try, so a parse failure returns false without calling
		// the kernel, and a kernel failure is logged with its code.
		int iRes = AMEX.SelectApp_Api(ppseStatus);  
        if (iRes != 0)
        {
    		SwcfUtils.LogInt("AMEX.SelectApp_Api error=", iRes);
        	return false;
        }
        
        return true;
	}
	
	/**
	 * Runs the kernel steps in a fixed order: init, read data, offline authentication,
	 * restrictions, cardholder verification, risk management, terminal action analysis. The first
	 * step that returns nonzero is logged with its name and code, and the method returns an empty
	 * string with no later step run. The caller should treat "" as failure and a CtlsData document
	 * as success.
	 */
	public String preCvm()
	{
		// Only path[0] is reported in the result, but a 100-entry buffer is handed to InitApp_Api.
		int[] path = new int[100];

		//Note: call this api after select 
		int iRes = AMEX.InitApp_Api(path);  
        if (iRes != 0)
        {
    		SwcfUtils.LogInt("AMEX.InitApp_Api error=", iRes);
        	return "";
        }
		
		iRes = AMEX.ReadAppData_Api();  
        if (iRes != 0)
        {
    		SwcfUtils.LogInt("AMEX.ReadAppData_Api error=", iRes);
        	return "";
        }	
		
		iRes = AMEX.OfflineDataAuth_Api();  
        if (iRes != 0)
        {
    		SwcfUtils.LogInt("AMEX.OfflineDataAuth_Api error=", iRes);
        	return "";
        }
		
		iRes = AMEX.ProcRestrictions_Api();   
        if (iRes != 0)
        {
    		SwcfUtils.LogInt("AMEX.ProcRestrictions_Api error=", iRes);
        	return "";
        }
		
		// The one-element arrays act as out-parameters for the kernel, and only their first
		// element is read afterwards.
		int[] cvm = new int[1];
		iRes = AMEX.VerifyCardholder_Api(cvm);   
        if (iRes != 0)
        {
    		SwcfUtils.LogInt("AMEX.VerifyCardholder_Api error=", iRes);
        	return "";
        }
		
		iRes = AMEX.RiskManagement_Api();   
        if (iRes != 0)
        {
    		SwcfUtils.LogInt("AMEX.RiskManagement_Api error=", iRes);
        	return "";
        }
		
		int[] needOnline = new int[1];
		iRes = AMEX.TermActAnalyse_Api(needOnline);   
        if (iRes != 0)
        {
    		SwcfUtils.LogInt("AMEX.TermActAnalyse_Api error=", iRes);
        	return "";
        }
		
    	// Built by plain concatenation of integers, so no escaping is needed. If the three
    	// out-values were 2, 1 and 0, the result would be
    	// <CtlsData><path>2</path><cvm>1</cvm><needOnline>0</needOnline></CtlsData>.
    	String sXmlResult = "<CtlsData>";
    	
    	sXmlResult += "<path>" + Integer.toString(path[0]) + "</path>";
    	sXmlResult += "<cvm>" + Integer.toString(cvm[0]) + "</cvm>";
    	sXmlResult += "<needOnline>" + Integer.toString(needOnline[0]) + "</needOnline>";

    	sXmlResult += "</CtlsData>";
    	
    	// The beep sounds only after all seven steps succeed, since every failure returns earlier.
    	new SwcfAisinoBeeper().beep(880, 100);
    	
    	return sXmlResult; 
	}
}
