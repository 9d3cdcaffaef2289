/*
 * Stand-in for the terminal's SDK (com.vanstone.trans.api): the chip card reader. The card is
 * Terminal.atr (null: slot empty); it answers every APDU with Terminal.apduAnswer. A call on an
 * empty slot returns NO_CARD.
 */
package com.vanstone.trans.api;

import com.vanstone.Terminal;
import com.vanstone.trans.api.struct.ApduResp;
import com.vanstone.trans.api.struct.ApduSend;

public class IcApi {
    public static final int NO_CARD = 1;

    /** Powers the card up and writes its ATR into rbuf, its length into rlen[0]. */
    public static int IccInit_Api(int slot, int voltage, byte[] rbuf, byte[] rlen) {
        int code = inserted("IcApi.IccInit_Api");
        if (code != 0) return code;
        System.arraycopy(Terminal.atr, 0, rbuf, 0, Terminal.atr.length);
        rlen[0] = (byte) Terminal.atr.length;
        return 0;
    }

    private static int inserted(String call) {
        int code = Terminal.call(call);
        return code == 0 && Terminal.atr == null ? NO_CARD : code;
    }

    public static int IccPowerOff_Api(int slot) {
        return Terminal.call("IcApi.IccPowerOff_Api");
    }

    /** 0 while a card is in the slot. */
    public static int IccDetectOut_Api(int slot) {
        return inserted("IcApi.IccDetectOut_Api");
    }

    public static int IccIsoCommand_Api(int slot, ApduSend send, ApduResp resp) {
        int code = inserted("IcApi.IccIsoCommand_Api");
        if (code != 0) return code;
        Terminal.apdus.add(Terminal.copy(send, new ApduSend()));
        byte[] answer = Terminal.apduAnswer;
        if (answer != null) {
            resp.lenOut = (short) (answer.length - 2);
            System.arraycopy(answer, 0, resp.dataOut, 0, Math.min(resp.lenOut, resp.dataOut.length));
            resp.sWA = answer[answer.length - 2];
            resp.sWB = answer[answer.length - 1];
            resp.readCardDataOk = 1;
        }
        return 0;
    }
}
