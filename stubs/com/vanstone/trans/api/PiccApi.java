/* Stand-in for the terminal's SDK (com.vanstone.trans.api): the contactless reader; the card in its field is Terminal.ctlsCard. */
package com.vanstone.trans.api;

import com.vanstone.Terminal;

public class PiccApi {
    public int PiccOpen_Api() {
        return Terminal.call("PiccApi.PiccOpen_Api");
    }

    public static int PiccClose_Api() {
        return Terminal.call("PiccApi.PiccClose_Api");
    }

    /** 0 when a card is in the field, its serial number then in serialNo; IcApi.NO_CARD when none. */
    public int PiccCheck_Api(int mode, byte[] cardType, byte[] serialNo) {
        int code = Terminal.call("PiccApi.PiccCheck_Api");
        if (code == 0 && Terminal.ctlsCard == null) code = IcApi.NO_CARD;
        if (code != 0) return code;
        System.arraycopy(Terminal.ctlsCard, 0, serialNo, 0, Terminal.ctlsCard.length);
        return 0;
    }
}
