/*
 * Stand-in for the terminal's SDK (com.vanstone.trans.api): the receipt printer. Bitmaps loaded
 * with PrnLogo_Api fill its buffer; PrnStart_Api prints the buffer as one page into
 * Terminal.pages. Its state word is Terminal.printState, READY while unset.
 */
package com.vanstone.trans.api;

import android.graphics.Bitmap;

import com.vanstone.Terminal;

import java.util.ArrayList;
import java.util.List;

public class PrinterApi {
    /** Paper in (low byte not zero), normal temperature (byte 1 is 0x80). */
    public static final int READY = 0x00800001;
    private static final List<Bitmap> buffer = new ArrayList<>();

    public static int PrnClrBuff_Api() {
        buffer.clear();
        return Terminal.call("PrinterApi.PrnClrBuff_Api");
    }

    public static int PrnLogo_Api(Bitmap bmp) {
        int code = Terminal.call("PrinterApi.PrnLogo_Api");
        if (code == 0) buffer.add(bmp.copy(bmp.getConfig(), false));
        return code;
    }

    public static int PrnStart_Api() {
        int code = Terminal.call("PrinterApi.PrnStart_Api");
        if (code == 0) Terminal.pages.add(new ArrayList<>(buffer));
        return code;
    }

    public static int GetPrintState() {
        return Terminal.printState == null ? READY : Terminal.printState;
    }
}
