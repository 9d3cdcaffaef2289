/* Stand-in for the terminal's SDK (com.vanstone.trans.api): the magnetic stripe reader; the swiped tracks come from Terminal.tracks. */
package com.vanstone.trans.api;

import com.vanstone.Terminal;

public class MagCardApi {
    public static int MagOpen_Api() {
        return Terminal.call("MagCardApi.MagOpen_Api");
    }

    public static int MagClose_Api() {
        return Terminal.call("MagCardApi.MagClose_Api");
    }

    public static void MagReset_Api() {
        Terminal.call("MagCardApi.MagReset_Api");
    }

    /** Writes the tracks one after another into rbuf and the length of track i into rlen[i]. */
    public static int MagRead_Api(byte[] rbuf, byte[] rlen) {
        int pos = 0;
        for (int i = 0; Terminal.tracks != null && i < Terminal.tracks.length; i++) {
            byte[] track = Terminal.tracks[i].getBytes();
            System.arraycopy(track, 0, rbuf, pos, track.length);
            rlen[i] = (byte) track.length;
            pos += track.length;
        }
        return Terminal.call("MagCardApi.MagRead_Api");
    }
}
