/* Stand-in for the terminal's SDK (com.vanstone.trans.api): the terminal's system services. */
package com.vanstone.trans.api;

import android.content.Context;

import com.vanstone.Terminal;

public class SystemApi {
    public static int SystemInit_Api(int mode, byte[] appName, Context context) {
        return Terminal.call("SystemApi.SystemInit_Api");
    }

    public static void Delay_Api(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
