/* Stand-in for the terminal's SDK (com.vanstone.trans.api.struct): a response APDU. */
package com.vanstone.trans.api.struct;

public class ApduResp {
    public int readCardDataOk;
    public short lenOut;
    public byte[] dataOut = new byte[512];
    public byte sWA;
    public byte sWB;
}
