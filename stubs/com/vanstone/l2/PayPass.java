/* Stand-in for the terminal's SDK (com.vanstone.l2): the PayPass kernel; its decisions come from Terminal. */
package com.vanstone.l2;

import com.vanstone.Terminal;

public class PayPass {
    public static int Init_Api() {
        return Terminal.call("PayPass.Init_Api");
    }

    public static int setCallback(PayPassCB callback) {
        Terminal.kept.put(PayPassCB.class, callback);
        return Terminal.call("PayPass.setCallback");
    }

    public static int ClearApp_Api() {
        return Terminal.clear("PayPass.ClearApp_Api", PAYPASS_APPLIST.class);
    }

    public static int SetParam_Api(PAYPASS_TERM_PARAM param) {
        return Terminal.keep("PayPass.SetParam_Api", param);
    }

    public static int GetParam_Api(PAYPASS_TERM_PARAM param) {
        return Terminal.giveBack("PayPass.GetParam_Api", param);
    }

    public static int AddApp_Api(PAYPASS_APPLIST app) {
        return Terminal.add("PayPass.AddApp_Api", app, PAYPASS_APPLIST.class);
    }

    public static int PreProcess_Api(byte[] authAmount, byte[] otherAmount) {
        Terminal.amount = authAmount.clone();
        return Terminal.call("PayPass.PreProcess_Api");
    }

    public static int SelectApp_Api(COMMON_PPSE_STATUS ppse) {
        return Terminal.keep("PayPass.SelectApp_Api", ppse);
    }

    public static int InitApp_Api(int[] path) {
        Terminal.out(path, Terminal.path);
        return Terminal.call("PayPass.InitApp_Api");
    }

    public static int ReadAppData_Api() {
        return Terminal.call("PayPass.ReadAppData_Api");
    }

    public static int ProcMSTrans_Api() {
        return Terminal.call("PayPass.ProcMSTrans_Api");
    }

    public static int ProcRestrictions_Api() {
        return Terminal.call("PayPass.ProcRestrictions_Api");
    }

    public static int VerifyCardholder_Api(int[] cvm) {
        Terminal.out(cvm, Terminal.cvm);
        return Terminal.call("PayPass.VerifyCardholder_Api");
    }

    public static int TermActAnalyse_Api() {
        return Terminal.call("PayPass.TermActAnalyse_Api");
    }

    public static int CardActAnalyse_Api(int[] pbocProcess) {
        return Terminal.call("PayPass.CardActAnalyse_Api");
    }

    public static int CompleteMSTrans_Api(int[] cvm) {
        Terminal.out(cvm, Terminal.cvm);
        return Terminal.call("PayPass.CompleteMSTrans_Api");
    }

    public static int CompleteTrans_Api(int[] needOnline) {
        Terminal.out(needOnline, Terminal.needOnline);
        return Terminal.call("PayPass.CompleteTrans_Api");
    }
}
