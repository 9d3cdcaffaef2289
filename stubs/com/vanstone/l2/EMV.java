/* Stand-in for the terminal's SDK (com.vanstone.l2): the contact EMV kernel. */
package com.vanstone.l2;

import com.vanstone.Terminal;

public class EMV {
    public static int Init_Api() {
        return Terminal.call("EMV.Init_Api");
    }

    public static int setSafeModeOfPinInput(boolean safe) {
        return Terminal.call("EMV.setSafeModeOfPinInput");
    }
}
