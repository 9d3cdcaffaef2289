/* Stand-in for the terminal's SDK (com.vanstone.l2): the common contactless terminal parameters, with the fields the app uses. */
package com.vanstone.l2;

public class COMMON_TERMINAL_PARAM {
    public byte[] MerchName = new byte[40];
    public byte[] MerchCateCode = new byte[2];
    public byte[] MerchId = new byte[15];
    public byte[] TermId = new byte[8];
    public byte TerminalType;
    public byte TransCurrExp;
    public byte ReferCurrExp;
    public byte[] ReferCurrCode = new byte[2];
    public byte[] CountryCode = new byte[2];
    public byte[] TransCurrCode = new byte[2];
    public long ReferCurrCon;
    public byte[] AcquierId = new byte[6];
    public byte TransType;
}
