/* Stand-in for the terminal's SDK (com.vanstone.l2): a MIR application, with the fields the app uses. */
package com.vanstone.l2;

public class MIR_APPLIST {
    public byte AidLen;
    public byte[] AID = new byte[16];
    public byte[] Version = new byte[2];
    public byte KernelID;
    public byte[] TACDenial = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDefault = new byte[5];
    public byte FloorLimitCheck;
    public byte CLCDCVMTransLimitCheck;
    public byte CLNOCDCVMTransLimitCheck;
    public int NoCVMLimit;
    public int FloorLimit;
    public int CLCDCVM_TransLimit;
    public int CLNOCDCVM_TransLimit;
}
