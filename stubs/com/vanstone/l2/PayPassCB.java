/* Stand-in for the terminal's SDK (com.vanstone.l2): the callback the PayPass kernel calls in the app. */
package com.vanstone.l2;

public interface PayPassCB {
    int DEKDET(int iDataSrcLen, byte[] pDataSrc, int iDataDestLen, byte[] pDataDest);
}
