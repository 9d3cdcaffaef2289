/* Stand-in for the terminal's SDK (com.vanstone.l2): an Amex application, with the fields the app uses. */
package com.vanstone.l2;

public class AMEX_APPLIST {
    public byte AidLen;
    public byte[] AID = new byte[16];
    public byte[] Version = new byte[2];
    public byte KernelID;
    public byte KernelConfig;
    public byte[] TACDenial = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDefault = new byte[5];
    public byte TransLimitCheck;
    public byte CVMLimitCheck;
    public byte FloorLimitCheck;
    public int TermFloorLimit;
    public int CVMLimit;
    public int FloorLimit;
    public int CLTransLimit;
}
