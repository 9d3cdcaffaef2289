/* Stand-in for the terminal's SDK (com.vanstone.l2): the MIR kernel's terminal parameters, with the fields the app uses. */
package com.vanstone.l2;

public class MIR_TERM_PARAM {
    public byte CheckBlacklist;
    public byte ForceOnline;
    public byte DelayedAuthFlag;
    public byte[] TermCapability = new byte[3];
    public byte[] TPMCap = new byte[2];
    public byte[] DETagList = new byte[32];
}
