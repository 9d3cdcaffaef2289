/* Stand-in for the terminal's SDK (com.vanstone.l2): the qUICS kernel's terminal parameters, with the fields the app uses. */
package com.vanstone.l2;

public class QUICS_TERM_PARAM {
    public byte[] Capability = new byte[3];
    public byte[] ExCapability = new byte[5];
    public byte[] TTQ = new byte[4];
    public byte bCheckBlacklist;
    public byte ForceOnline;
    public byte GetDataPIN;
    public byte bSupportAccTypeSel;
    public byte TermIsSupEct;
    public byte bSurportSM;
    public byte bNotSurportCVM;
    public byte EnAutoSel;
}
