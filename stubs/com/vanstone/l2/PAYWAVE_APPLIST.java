/* Stand-in for the terminal's SDK (com.vanstone.l2): a PayWave application, with the fields the app uses. */
package com.vanstone.l2;

public class PAYWAVE_APPLIST {
    public byte AidLen;
    public byte[] AID = new byte[16];
    public int TermFloorLimit;
    public byte bFloorLimitCheck;
    public int FloorLimit;
    public byte bTransLimitCheck;
    public int TransLimit;
    public byte bCVMLimitCheck;
    public int CVMLimit;
    public byte SelFlag;
    public byte bStatusCheck;
    public byte bZeroAmtCheck;
    public byte ZeroAmtCheckOpt;
    public byte bHasFloorLimit;
    public byte bCLAppNotAllowed;
    public byte[] TTQ = new byte[4];
}
