/* Stand-in for the terminal's SDK (com.vanstone.l2): the PayWave kernel; its decisions come from Terminal. */
package com.vanstone.l2;

import com.vanstone.Terminal;

public class PayWave {
    public static int PayWave_Init_Api() {
        return Terminal.call("PayWave.PayWave_Init_Api");
    }

    public static int PayWave_ClearApp_Api() {
        return Terminal.clear("PayWave.PayWave_ClearApp_Api", PAYWAVE_APPLIST.class);
    }

    public static int PayWave_SetParam_Api(PAYWAVE_TERM_PARAM param) {
        return Terminal.keep("PayWave.PayWave_SetParam_Api", param);
    }

    public static int PayWave_GetParam_Api(PAYWAVE_TERM_PARAM param) {
        return Terminal.giveBack("PayWave.PayWave_GetParam_Api", param);
    }

    public static int PayWave_AddApp_Api(PAYWAVE_APPLIST app) {
        return Terminal.add("PayWave.PayWave_AddApp_Api", app, PAYWAVE_APPLIST.class);
    }

    public static int PayWave_PreProcess_Api(byte[] authAmount, byte[] otherAmount) {
        Terminal.amount = authAmount.clone();
        return Terminal.call("PayWave.PayWave_PreProcess_Api");
    }

    public static int PayWave_SelectApp_Api(COMMON_PPSE_STATUS ppse) {
        return Terminal.keep("PayWave.PayWave_SelectApp_Api", ppse);
    }

    public static int PayWave_InitApp_Api(int[] path) {
        Terminal.out(path, Terminal.path);
        return Terminal.call("PayWave.PayWave_InitApp_Api");
    }

    public static int PayWave_ReadAppData_Api() {
        return Terminal.call("PayWave.PayWave_ReadAppData_Api");
    }

    public static int PayWave_ProcRestrictions_Api() {
        return Terminal.call("PayWave.PayWave_ProcRestrictions_Api");
    }

    public static int PayWave_OfflineDataAuth_Api() {
        return Terminal.call("PayWave.PayWave_OfflineDataAuth_Api");
    }

    public static int PayWave_VerifyCardholder_Api(int[] cvm, int[] needOnline) {
        Terminal.out(cvm, Terminal.cvm);
        Terminal.out(needOnline, Terminal.needOnline);
        return Terminal.call("PayWave.PayWave_VerifyCardholder_Api");
    }
}
