/* Stand-in for the terminal's SDK (com.vanstone.trans.api.struct): a command APDU. */
package com.vanstone.trans.api.struct;

public class ApduSend {
    public byte[] Command = new byte[4];
    public short Lc;
    public byte[] DataIn = new byte[300];
    public short Le;
    public int EnableCancel;
}
