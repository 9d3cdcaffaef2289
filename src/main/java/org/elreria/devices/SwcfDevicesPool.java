/*
 * Sets up the vendor SDK once and then holds one shared wrapper for each device, which callers
 * reach through static getters. The private constructor stores the context, makes itself the
 * static instance, and creates the callback. It then runs the SDK start-up in init_Aisino and
 * builds every wrapper in a fixed order. instanceDevicesPool must run before any getter, because
 * each getter dereferences m_instance. The static block loads the native library when the class is
 * first initialized, so the library is loaded before the constructor calls into the SDK.
 */
package org.elreria.devices;

import android.content.Context;
import android.util.Log;

import com.vanstone.l2.Common;
import com.vanstone.l2.EMV;
import com.vanstone.trans.api.LcdApi;
import com.vanstone.trans.api.SystemApi;

import org.elreria.devices.Contactless.SwcfAisinoCtls_Amex;
import org.elreria.devices.Contactless.SwcfAisinoCtls_CUP;
import org.elreria.devices.Contactless.SwcfAisinoCtls_Common;
import org.elreria.devices.Contactless.SwcfAisinoCtls_MIR;
import org.elreria.devices.Contactless.SwcfAisinoCtls_PayPass;
import org.elreria.devices.Contactless.SwcfAisinoCtls_PayWave;

public class SwcfDevicesPool {
	/**
	 * Null until the first instanceDevicesPool call; the constructor sets it early so that
	 * getCallback works while init_Aisino is still running.
	 */
	private static SwcfDevicesPool m_instance;
	private SwcfBalance m_Balance;
	private SwcfComms m_Comms;
	private SwcfAisinoMsrReader m_MsrReader;
	private SwcfAisinoScrReader m_ScrReader;
	private SwcfAisinoBeeper m_Beeper;
	private SwcfAisinoSecProvider m_SecProvider;
	private SwcfAisinoPrinter m_Printer;
	private SwcfAisinoPinpad m_Pinpad;
	private SwcfAisinoEnergy m_Energy;
	private SwcfAisinoCtls_Common m_CtlsCommon;
	private SwcfAisinoCtls_PayPass m_CtlsPayPass;
	private SwcfAisinoCtls_PayWave m_CtlsPayWave;
	private SwcfAisinoCtls_CUP m_CtlsCUP;
	private SwcfAisinoCtls_Amex m_CtlsAmex;
	private SwcfAisinoCtls_MIR m_CtlsMIR;
	private SwcfAisinoCallback m_Callback;
	private SwcfHardwareUtils m_HardwareUtils;

	private Context m_Context;

	/**
	 * Runs the SDK steps in order: system init with the app context, then LCD, then the
	 * contactless layer, then EMV. Only a zero result from Common.Init_Api registers the callback;
	 * a non-zero result is logged and start-up goes on without it.
	 */
	private void init_Aisino(Context context) {
		
		SwcfUtils.LogString("Initialization", "Initialization Start...");
		SwcfUtils.LogString("SystemApi.SystemInit_Api", "SystemInit_Api Start...");/*system*/
		SystemApi.SystemInit_Api(0, "LAN4POS".getBytes(),context);
		SwcfUtils.LogString("SystemInit_Api", "Ok.");
		
		SwcfUtils.LogString("LcdApi.LcdInit", "LcdInit Start...");/*system*/
		LcdApi.LcdInit(null);
		SwcfUtils.LogString("LcdApi.LcdInit", "Ok.");
		
		SwcfUtils.LogString("Common.Init_Api", "Common.Init_Api Start...");/*CTLS*/
		int iRes = Common.Init_Api();
		if(iRes!=0) {
			SwcfUtils.LogString("Common.Init_Api", "Error.");
		}else {
			/* Register event callback */
			Common.setCallback(getCallback());
			SwcfUtils.LogString("Common.Init_Api", "Ok.");
		}
		
		SwcfUtils.LogString("EMV.Init_Api", "EMV.Init_Api Start...");/*EMV*/
		// The return value of EMV.Init_Api is not checked, so the PIN-input setting below is
		// applied whatever the result.
		EMV.Init_Api();
		EMV.setSafeModeOfPinInput(true);
		SwcfUtils.LogString("EMV.Init_Api", "Ok.");
		
		SwcfUtils.LogString("Initialization", "End initialization.");
	}

	private SwcfDevicesPool(Context context) {
		
		Log.d("!Java SwcfDevicesPool", "ctrSS");
		m_Context = context;
		// Set before the constructor finishes, not only by the assignment in instanceDevicesPool,
		// because init_Aisino reaches the callback through the static getter.
		m_instance = this;
		// Must come before init_Aisino; otherwise Common.setCallback would be handed null.
		createCallback();
		init_Aisino(context);
		// Wrappers are built only after the SDK start-up above. Each create method skips a field
		// that is already set.
		createBalance();
		createComms();
		createMsrReader();
		createScrReader();
		createBeeper();
		createSecProvider();
		createPrinter();
		createPinpad();
		createEnergy();
		createCtlsCommon();
		createCtlsPayPass();
		createCtlsPayWave();
		createCtlsCUP();
		createCtlsAmex();
		createCtlsMIR();
		createHardwareUtils();
	}

	/**
	 * Builds the pool on the first call only. Later calls ignore their context argument and keep
	 * the first one.
	 */
	public static void instanceDevicesPool(Context context) {
		if (m_instance == null) {
			m_instance = new SwcfDevicesPool(context);
		}
	}

	/**
	 * This getter, getComms and getHardwareUtils build their object on demand if the field is
	 * still null. The other getters return whatever the constructor created. All of them throw
	 * NullPointerException if instanceDevicesPool has not run.
	 */
	public static SwcfBalance getBalance() {
		if (m_instance.m_Balance==null) m_instance.m_Balance = new SwcfBalance(m_instance.m_Context);
		return m_instance.m_Balance;
	}

	public static SwcfComms getComms() {
		if (m_instance.m_Comms==null) m_instance.m_Comms = new SwcfComms(m_instance.m_Context);
		return m_instance.m_Comms;
	}

	/**
	 * No lazy creation here: the value is the object made by createMsrReader during construction.
	 */
	public static SwcfAisinoMsrReader getMsrReader() {
		return m_instance.m_MsrReader;
	}

	public static SwcfAisinoScrReader getScrReader() {
		return m_instance.m_ScrReader;
	}

	public static SwcfAisinoBeeper getBeeper() {
		return m_instance.m_Beeper;
	}

	public static SwcfAisinoSecProvider getSecProvider() {
		return m_instance.m_SecProvider;
	}

	public static SwcfAisinoPrinter getPrinter() {
		return m_instance.m_Printer;
	}

	public static SwcfAisinoPinpad getPinpad() {
		return m_instance.m_Pinpad;
	}

	public static SwcfAisinoEnergy getEnergy() {
		return m_instance.m_Energy;
	}
	
	public static SwcfAisinoCtls_Common getCtlsCommon() {
		return m_instance.m_CtlsCommon;
	}
	
	public static SwcfAisinoCtls_PayPass getCtlsPayPass() {
		return m_instance.m_CtlsPayPass;
	}
	
	public static SwcfAisinoCtls_PayWave getCtlsPayWave() {
		return m_instance.m_CtlsPayWave;
	}
	
	public static SwcfAisinoCtls_CUP getCtlsCUP() {
		return m_instance.m_CtlsCUP;
	}
	
	public static  SwcfAisinoCtls_Amex getCtlsAmex() {
		return m_instance.m_CtlsAmex;
	}

	public static SwcfAisinoCtls_MIR getCtlsMIR() {
		return m_instance.m_CtlsMIR;
	}
	
	/**
	 * Called from init_Aisino before the constructor returns, which is why m_instance is assigned
	 * at the start of the constructor.
	 */
	public static SwcfAisinoCallback getCallback() {
		return m_instance.m_Callback;
	}

	public static SwcfHardwareUtils getHardwareUtils() {
		Log.d("static SwcfHardwareUtils getHardwareUtils()", "m_HardwareUtils");
		if(m_instance.m_HardwareUtils==null){
			m_instance.m_HardwareUtils = new SwcfHardwareUtils(m_instance.m_Context);
		}
		return m_instance.m_HardwareUtils;
	}
	
	/**
	 * Each create method is public and builds its wrapper with the pool's stored context only when
	 * the field is null. Calling one again keeps the existing object.
	 */
	public void createBalance() {
		if(m_Balance==null) m_Balance = new SwcfBalance(m_Context);
	}
	
	public void createComms() {
		if(m_Comms==null) m_Comms = new SwcfComms(m_Context);
	}

	public void createMsrReader() {
		if(m_MsrReader==null) m_MsrReader = new SwcfAisinoMsrReader(m_Context);
	}

	public void createScrReader() {
		if(m_ScrReader==null) m_ScrReader = new SwcfAisinoScrReader(m_Context);
	}

	public void createBeeper() {
		if(m_Beeper==null) m_Beeper = new SwcfAisinoBeeper(m_Context);
	}

	public void createSecProvider() {
		if(m_SecProvider==null) m_SecProvider = new SwcfAisinoSecProvider(m_Context);
	}

	public void createPrinter() {
		if(m_Printer==null) m_Printer = new SwcfAisinoPrinter(m_Context);
	}

	public void createPinpad() {
		Log.d("SwcfAisinoPinpad createPinpad()", "m_Pinpad()");
		if(m_Pinpad==null) m_Pinpad = new SwcfAisinoPinpad(m_Context);
	}

	public void createEnergy() {
		if(m_Energy==null) m_Energy = new SwcfAisinoEnergy(m_Context);
	}
	
	public void createCtlsCommon() {
		Log.d("SwcfAisinoCtls_Common createCtlsCommon()", "m_CtlsCommon()");
		if(m_CtlsCommon==null) m_CtlsCommon = new SwcfAisinoCtls_Common(m_Context);
	}
	
	public void createCtlsPayPass() {
		Log.d("SwcfAisinoCtls_PayPass createCtlsPayPass()", "m_CtlsPayPass()");
		if(m_CtlsPayPass==null) m_CtlsPayPass = new SwcfAisinoCtls_PayPass(m_Context);
	}
	
	public void createCtlsPayWave() {
		Log.d("SwcfAisinoCtls_PayWave createCtlsPayWave()", "m_CtlsPayWave()");
		if(m_CtlsPayWave==null) m_CtlsPayWave = new SwcfAisinoCtls_PayWave(m_Context);
	}
	
	public void createCtlsCUP() {
		Log.d("SwcfAisinoCtls_CUP createCtlsCUP()", "m_CtlsCUP()");
		if(m_CtlsCUP==null) m_CtlsCUP = new SwcfAisinoCtls_CUP(m_Context);
	}
	
	public void createCtlsAmex() {
		Log.d("SwcfAisinoCtls_Amex createCtlsAmex()", "m_CtlsAmex()");
		if(m_CtlsAmex==null) m_CtlsAmex = new SwcfAisinoCtls_Amex(m_Context);
	}
	
	public void createCtlsMIR() {
		Log.d("SwcfAisinoCtls_MIR createCtlsMIR()", "m_CtlsMIR()");
		if(m_CtlsMIR==null) m_CtlsMIR = new SwcfAisinoCtls_MIR(m_Context);
	}
	
	/**
	 * Unlike the other wrappers, the callback is built without a context. It is created first so
	 * the SDK can register it.
	 */
	public void createCallback() {
		Log.d("SwcfAisinoCallback createCallback()", "m_Callback()");
		if(m_Callback==null) m_Callback = new SwcfAisinoCallback();
	}
	
	public void createHardwareUtils() {
		Log.d("SwcfHardwareUtils createHardwareUtils()", "m_HardwareUtils");
		if(m_HardwareUtils==null) m_HardwareUtils = new SwcfHardwareUtils(m_Context);
	}
	
	/**
	 * Runs once when the class is initialized, before instanceDevicesPool can execute. If the
	 * library cannot be loaded, UnsatisfiedLinkError stops class initialization and the pool
	 * cannot be used.
	 */
	static 
	{
		System.loadLibrary("A90JavahCore");
	}

};
