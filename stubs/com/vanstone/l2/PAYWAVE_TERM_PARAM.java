/* Stand-in for the terminal's SDK (com.vanstone.l2): the PayWave kernel's terminal parameters, with the fields the app uses. */
package com.vanstone.l2;

public class PAYWAVE_TERM_PARAM {
    public byte[] TTQ = new byte[4];
    public byte[] CA_TTQ = new byte[4];
    public byte[] CB_TTQ = new byte[4];
    public byte CA_bFloorLimitCheck;
    public int CA_FloorLimit;
    public byte CA_bTransLimitCheck;
    public int CA_TransLimit;
    public byte CA_bCVMLimitCheck;
    public int CA_CVMLimit;
    public byte CB_bFloorLimitCheck;
    public int CB_FloorLimit;
    public byte CB_bTransLimitCheck;
    public int CB_TransLimit;
    public byte CB_bCVMLimitCheck;
    public int CB_CVMLimit;
}
