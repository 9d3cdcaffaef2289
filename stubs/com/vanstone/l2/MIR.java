/* Stand-in for the terminal's SDK (com.vanstone.l2): the MIR kernel; its decisions come from Terminal. */
package com.vanstone.l2;

import com.vanstone.Terminal;

public class MIR {
    public static int Init_Api() {
        return Terminal.call("MIR.Init_Api");
    }

    public static int ClearApp_Api() {
        return Terminal.clear("MIR.ClearApp_Api", MIR_APPLIST.class);
    }

    public static int SetParam_Api(MIR_TERM_PARAM param) {
        return Terminal.keep("MIR.SetParam_Api", param);
    }

    public static int GetParam_Api(MIR_TERM_PARAM param) {
        return Terminal.giveBack("MIR.GetParam_Api", param);
    }

    public static int AddApp_Api(MIR_APPLIST app) {
        return Terminal.add("MIR.AddApp_Api", app, MIR_APPLIST.class);
    }

    public static int PreProcess_Api(byte[] authAmount, byte[] otherAmount) {
        Terminal.amount = authAmount.clone();
        return Terminal.call("MIR.PreProcess_Api");
    }

    public static int SelectApp_Api(COMMON_PPSE_STATUS ppse, int[] path) {
        Terminal.out(path, Terminal.path);
        return ppse == null ? Terminal.call("MIR.SelectApp_Api") : Terminal.keep("MIR.SelectApp_Api", ppse);
    }

    public static int InitApp_Api() {
        return Terminal.call("MIR.InitApp_Api");
    }

    public static int ReadAppData_Api() {
        return Terminal.call("MIR.ReadAppData_Api");
    }

    public static int ProcRestrictions_Api() {
        return Terminal.call("MIR.ProcRestrictions_Api");
    }

    public static int OfflineDataAuth_Api() {
        return Terminal.call("MIR.OfflineDataAuth_Api");
    }

    public static int VerifyCardholder_Api(int[] cvm) {
        Terminal.out(cvm, Terminal.cvm);
        return Terminal.call("MIR.VerifyCardholder_Api");
    }

    public static int RiskManagement_Api() {
        return Terminal.call("MIR.RiskManagement_Api");
    }

    public static int TermActAnalyse_Api(int[] needOnline) {
        Terminal.out(needOnline, Terminal.needOnline);
        return Terminal.call("MIR.TermActAnalyse_Api");
    }
}
