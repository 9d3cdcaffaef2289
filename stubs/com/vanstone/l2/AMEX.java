/* Stand-in for the terminal's SDK (com.vanstone.l2): the Amex kernel; its decisions come from Terminal. */
package com.vanstone.l2;

import com.vanstone.Terminal;

public class AMEX {
    public static int Init_Api() {
        return Terminal.call("AMEX.Init_Api");
    }

    public static int ClearApp_Api() {
        return Terminal.clear("AMEX.ClearApp_Api", AMEX_APPLIST.class);
    }

    public static int SetParam_Api(AMEX_TERM_PARAM param) {
        return Terminal.keep("AMEX.SetParam_Api", param);
    }

    public static int GetParam_Api(AMEX_TERM_PARAM param) {
        return Terminal.giveBack("AMEX.GetParam_Api", param);
    }

    public static int AddApp_Api(AMEX_APPLIST app) {
        return Terminal.add("AMEX.AddApp_Api", app, AMEX_APPLIST.class);
    }

    public static int PreProcess_Api(byte[] authAmount, byte[] otherAmount) {
        Terminal.amount = authAmount.clone();
        return Terminal.call("AMEX.PreProcess_Api");
    }

    public static int SelectApp_Api(COMMON_PPSE_STATUS ppse) {
        return Terminal.keep("AMEX.SelectApp_Api", ppse);
    }

    public static int InitApp_Api(int[] path) {
        Terminal.out(path, Terminal.path);
        return Terminal.call("AMEX.InitApp_Api");
    }

    public static int ReadAppData_Api() {
        return Terminal.call("AMEX.ReadAppData_Api");
    }

    public static int OfflineDataAuth_Api() {
        return Terminal.call("AMEX.OfflineDataAuth_Api");
    }

    public static int ProcRestrictions_Api() {
        return Terminal.call("AMEX.ProcRestrictions_Api");
    }

    public static int VerifyCardholder_Api(int[] cvm) {
        Terminal.out(cvm, Terminal.cvm);
        return Terminal.call("AMEX.VerifyCardholder_Api");
    }

    public static int RiskManagement_Api() {
        return Terminal.call("AMEX.RiskManagement_Api");
    }

    public static int TermActAnalyse_Api(int[] needOnline) {
        Terminal.out(needOnline, Terminal.needOnline);
        return Terminal.call("AMEX.TermActAnalyse_Api");
    }
}
