/* Stand-in for the terminal's SDK (com.vanstone.l2): the callback the MIR kernel calls in the app. */
package com.vanstone.l2;

public interface MirCB {
    int GetUnknowTLV(int iTag, byte[] pDataOut, int iMaxLen);
}
