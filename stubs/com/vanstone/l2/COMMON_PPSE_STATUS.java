/* Stand-in for the terminal's SDK (com.vanstone.l2): the card's answer to SELECT PPSE, with the fields the app uses. */
package com.vanstone.l2;

public class COMMON_PPSE_STATUS {
    public int retCode;
    public byte[] SW = new byte[2];
    public int FCITemplateLen;
    public byte[] FCITemplate = new byte[256];
}
