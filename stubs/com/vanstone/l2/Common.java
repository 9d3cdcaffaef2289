/* Stand-in for the terminal's SDK (com.vanstone.l2): the common contactless kernel. */
package com.vanstone.l2;

import com.vanstone.Terminal;

public class Common {
    public static int Init_Api() {
        return Terminal.call("Common.Init_Api");
    }

    public static int setCallback(CommonCB callback) {
        Terminal.kept.put(CommonCB.class, callback);
        return Terminal.call("Common.setCallback");
    }

    public static int SetParam_Api(COMMON_TERMINAL_PARAM param) {
        return Terminal.keep("Common.SetParam_Api", param);
    }

    public static int GetParam_Api(COMMON_TERMINAL_PARAM param) {
        return Terminal.giveBack("Common.GetParam_Api", param);
    }

    public static int ClearCapk_Api() {
        return Terminal.clear("Common.ClearCapk_Api", EMV_CAPK.class);
    }

    public static int AddCapk_Api(EMV_CAPK capk) {
        return Terminal.add("Common.AddCapk_Api", capk, EMV_CAPK.class);
    }

    public static int SetIcCardType_Api(byte type, byte slot) {
        return Terminal.call("Common.SetIcCardType_Api");
    }

    /** The card's answer as a test set it in Terminal.ppse. */
    public static int SelectPPSE_Api(COMMON_PPSE_STATUS status) {
        if (Terminal.ppse != null) Terminal.copy(Terminal.ppse, status);
        return Terminal.call("Common.SelectPPSE_Api");
    }

    /** The value of the tag as a test set it in Terminal.tlv; its length goes to len[0]. */
    public static int GetTLV_Api(int tag, byte[] data, int[] len) {
        byte[] value = Terminal.tlv.get(tag);
        if (value != null) {
            System.arraycopy(value, 0, data, 0, value.length);
            len[0] = value.length;
        }
        return Terminal.call("Common.GetTLV_Api");
    }
}
