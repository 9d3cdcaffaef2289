/* Stand-in for the terminal's SDK (com.vanstone.l2): the Amex kernel's terminal parameters, with the fields the app uses. */
package com.vanstone.l2;

public class AMEX_TERM_PARAM {
    public byte ClCapbilities;
    public byte[] EnhancedClCapbilities = new byte[4];
    public byte[] TermCapability = new byte[3];
    public DynLimit DynDefultLimt = new DynLimit();
    public byte CheckBlacklist;
    public byte ForceOnline;
    public byte DelayedAuthFlag;
    public byte MagStripeOnlyFlag;

    /** The default dynamic reader limits. */
    public static class DynLimit {
        public byte Checked;
        public int FloorLimit;
        public int CLTransLimit;
        public int CVMLimit;
    }
}
