/* Stand-in for the terminal's SDK (com.vanstone.l2): a PayPass application, with the fields the app uses. */
package com.vanstone.l2;

public class PAYPASS_APPLIST {
    public byte AidLen;
    public byte[] AID = new byte[16];
    public byte[] Version = new byte[2];
    public byte[] MagStripeAVN = new byte[2];
    public byte[] RiskManData = new byte[8];
    public byte KernelID;
    public byte KernelConfig;
    public byte CVMCapabilityCVM;
    public byte MagCVMCapabilityCVM;
    public byte CVMCapabilityNoCVM;
    public byte MagCVMCapabilityNoCVM;
    public int TransLimitODCVM;
    public int TransLimitNoODCVM;
    public int CVMLimit;
    public int FloorLimit;
    public byte[] TACDenial = new byte[5];
    public byte[] TACOnline = new byte[5];
    public byte[] TACDefault = new byte[5];
    public byte[] uDOL = new byte[256];
}
