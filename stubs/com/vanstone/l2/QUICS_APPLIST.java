/* Stand-in for the terminal's SDK (com.vanstone.l2): a qUICS application, with the fields the app uses. */
package com.vanstone.l2;

public class QUICS_APPLIST {
    public byte AidLen;
    public byte[] AID = new byte[16];
    public byte[] Version = new byte[2];
    public byte SelFlag;
    public byte bStatusCheck;
    public byte bHasFloorLimit;
    public byte priority;
    public int TermFloorLimit;
    public int TransLimit;
    public int CVMLimit;
    public int FloorLimit;
}
