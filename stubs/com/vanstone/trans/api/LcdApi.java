/* Stand-in for the terminal's SDK (com.vanstone.trans.api): the terminal's display. */
package com.vanstone.trans.api;

import android.content.Context;

import com.vanstone.Terminal;

public class LcdApi {
    public static int LcdInit(Context context) {
        return Terminal.call("LcdApi.LcdInit");
    }
}
