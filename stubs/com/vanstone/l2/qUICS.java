/* Stand-in for the terminal's SDK (com.vanstone.l2): the qUICS (CUP) kernel; its decisions come from Terminal. */
package com.vanstone.l2;

import com.vanstone.Terminal;

public class qUICS {
    public static int Init_Api() {
        return Terminal.call("qUICS.Init_Api");
    }

    public static int ClearApp_Api() {
        return Terminal.clear("qUICS.ClearApp_Api", QUICS_APPLIST.class);
    }

    public static int SetParam_Api(QUICS_TERM_PARAM param) {
        return Terminal.keep("qUICS.SetParam_Api", param);
    }

    public static int GetParam_Api(QUICS_TERM_PARAM param) {
        return Terminal.giveBack("qUICS.GetParam_Api", param);
    }

    public static int AddApp_Api(QUICS_APPLIST app) {
        return Terminal.add("qUICS.AddApp_Api", app, QUICS_APPLIST.class);
    }

    public static int PreProcess_Api(byte[] authAmount, byte[] otherAmount) {
        Terminal.amount = authAmount.clone();
        return Terminal.call("qUICS.PreProcess_Api");
    }

    public static int SelectApp_Api(COMMON_PPSE_STATUS ppse, int mode) {
        return Terminal.keep("qUICS.SelectApp_Api", ppse);
    }

    public static int InitApp_Api(int[] path) {
        Terminal.out(path, Terminal.path);
        return Terminal.call("qUICS.InitApp_Api");
    }

    public static int ReadAppData_Api() {
        return Terminal.call("qUICS.ReadAppData_Api");
    }

    public static int OfflineDataAuth_Api() {
        return Terminal.call("qUICS.OfflineDataAuth_Api");
    }

    public static int VerifyCardholder_Api(int[] cvm, int[] needOnline) {
        Terminal.out(cvm, Terminal.cvm);
        Terminal.out(needOnline, Terminal.needOnline);
        return Terminal.call("qUICS.VerifyCardholder_Api");
    }
}
