/* Stand-in for the terminal's SDK (com.vanstone.l2): the PayPass kernel's terminal parameters, with the fields the app uses. */
package com.vanstone.l2;

public class PAYPASS_TERM_PARAM {
    public byte SecurityCapability;
    public byte CardDataInputCapability;
    public byte[] ExCapability = new byte[5];
    public byte TransCategoryCode;
    public byte MaxTornTransNum;
    public byte[] MaxTornTransTime = new byte[2];
    public byte[] MessageHoldTime = new byte[3];
    public byte ReadBalanceBeforeGenAC;
    public byte[] MerchantCustomData = new byte[20];
    public byte[] ExpRRTCAPDU = new byte[2];
    public byte[] ExpRRTRAPDU = new byte[2];
    public byte[] MinRRTGrace = new byte[2];
    public byte[] MaxRRTGrace = new byte[2];
    public byte RRTThresholdM;
    public byte[] RRTThresholdA = new byte[2];
    public byte AccountType;
    public byte[] BalanceBG = new byte[6];
    public byte[] BalanceAG = new byte[6];
}
