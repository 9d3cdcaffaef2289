/* Stand-in for the terminal's SDK (com.vanstone.l2): the callbacks the common contactless kernel calls in the app. */
package com.vanstone.l2;

public interface CommonCB {
    int GetDateTime(byte[] psTemp);

    int ReadSN(byte[] sSn);

    int ReferProc();
}
