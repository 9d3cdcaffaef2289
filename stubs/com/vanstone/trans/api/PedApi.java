/*
 * Stand-in for the terminal's SDK (com.vanstone.trans.api): the PIN pad. Keys written to it are
 * kept in Terminal.keys; what is pressed on it is Terminal.pinEntry. Here the flags mean:
 * - key mode (PEDWriteMKey_Api, PEDWriteWKey_Api): the key's length in DES keys, 1 (8 bytes),
 *   2 (16) or 3 (24); a work key arrives encrypted (ECB) under the master key named.
 * - Mode (PEDDes_Api, PEDDesCBC_Api): 1 encrypts, 0 decrypts; MorWFlag: 0 a master key, 1 a work key.
 * - PEDMac_Api: ANSI X9.9, the last block of the CBC encryption (zero IV) of the data, zero padded,
 *   under the work key; its mode and flag are not used.
 * - PEDGetPwd_Api: the ISO 9564 format 0 block of the PIN and the PAN, encrypted (ECB) under the
 *   work key named; its mode is not used.
 * A single or double length key is used as triple DES with its parts repeated. A key never
 * written gives NO_KEY.
 */
package com.vanstone.trans.api;

import android.os.RemoteException;

import com.vanstone.Terminal;
import com.vanstone.transex.ped.IGetPinResultListenner;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PedApi {
    public static final int NO_KEY = 2;

    public static int PEDWriteMKey_Api(int mkindex, int mode, byte[] data) {
        int code = Terminal.call("PedApi.PEDWriteMKey_Api");
        if (code == 0) Terminal.keys.put("master " + mkindex, Arrays.copyOf(data, 8 * mode));
        return code;
    }

    public static int PEDWriteWKey_Api(int mkindex, int wkindex, int mode, byte[] data) {
        byte[] key = des(Terminal.keys.get("master " + mkindex), Cipher.DECRYPT_MODE, null, data, 8 * mode);
        int code = key == null ? NO_KEY : Terminal.call("PedApi.PEDWriteWKey_Api");
        if (code == 0) Terminal.keys.put("work " + wkindex, key);
        return code;
    }

    public static int PEDDes_Api(int keyIndex, int mode, int morWFlag, byte[] dataIn, int dataInLen, byte[] dataOut) {
        return crypt("PedApi.PEDDes_Api", keyIndex, mode, morWFlag, null, dataIn, dataInLen, dataOut);
    }

    public static int PEDDesCBC_Api(int keyIndex, int mode, int morWFlag, byte[] iv, int ivLen, byte[] dataIn,
                                    int dataInLen, byte[] dataOut) {
        return crypt("PedApi.PEDDesCBC_Api", keyIndex, mode, morWFlag, iv, dataIn, dataInLen, dataOut);
    }

    private static int crypt(String call, int keyIndex, int mode, int morWFlag, byte[] iv, byte[] dataIn,
                             int dataInLen, byte[] dataOut) {
        byte[] key = Terminal.keys.get((morWFlag == 0 ? "master " : "work ") + keyIndex);
        return result(call, des(key, mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, iv, dataIn, dataInLen), dataOut);
    }

    public static int PEDMac_Api(int wkindex, int mode, byte[] data, int len, byte[] out, int flag) {
        byte[] padded = Arrays.copyOf(data, (len + 7) / 8 * 8);
        byte[] cbc = des(Terminal.keys.get("work " + wkindex), Cipher.ENCRYPT_MODE, new byte[8], padded, padded.length);
        return result("PedApi.PEDMac_Api", cbc == null ? null : Arrays.copyOfRange(cbc, cbc.length - 8, cbc.length), out);
    }

    public static int PEDReadPinPadSn_Api(byte[] sn) {
        if (Terminal.pinPadSn != null) System.arraycopy(Terminal.pinPadSn.getBytes(), 0, sn, 0, Terminal.pinPadSn.length());
        return Terminal.call("PedApi.PEDReadPinPadSn_Api");
    }

    public static int PEDSetPinBoardStyle_Api(int style) {
        return Terminal.call("PedApi.PEDSetPinBoardStyle_Api");
    }

    public static int PEDSetDispAmt_Api(String amount) {
        return Terminal.call("PedApi.PEDSetDispAmt_Api");
    }

    /** Hands the listener the PIN as typed. */
    public static int PEDGetExpress_Api(String text, byte[] lengths, int timeout, IGetPinResultListenner listener) {
        Terminal.pinLengths = lengths;
        int code = Terminal.call("PedApi.PEDGetExpress_Api");
        if (code == 0) answer(listener, Terminal.pinEntry == null ? null : Terminal.pinEntry.getBytes());
        return code;
    }

    /** Hands the listener the PIN block of the typed PIN and the PAN (its digits as text). */
    public static int PEDGetPwd_Api(String text, byte[] pan, byte[] lengths, byte keyIndex, int timeout, int mode,
                                    IGetPinResultListenner listener) {
        Terminal.pinLengths = lengths;
        byte[] key = Terminal.keys.get("work " + keyIndex);
        int code = key == null ? NO_KEY : Terminal.call("PedApi.PEDGetPwd_Api");
        if (code != 0) return code;
        String pin = Terminal.pinEntry;
        byte[] block = null;
        if (pin != null && pin.matches("\\d+")) {
            String digits = new String(pan);
            long pinField = Long.parseUnsignedLong(String.format("0%X%-14s", pin.length(), pin).replace(' ', 'F'), 16);
            long panField = Long.parseLong(digits.substring(digits.length() - 13, digits.length() - 1), 16);
            byte[] clear = ByteBuffer.allocate(8).putLong(pinField ^ panField).array();
            block = des(key, Cipher.ENCRYPT_MODE, null, clear, 8);
        }
        answer(listener, block);
        return 0;
    }

    private static void answer(IGetPinResultListenner listener, byte[] entered) {
        String entry = Terminal.pinEntry;
        try {
            if ("cancel".equals(entry)) listener.onCancle();
            else if ("timeout".equals(entry)) listener.onTimerOut();
            else if ("error".equals(entry)) listener.onError(1, "PIN pad error");
            else if (entry != null) listener.onEnter(entered);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int result(String call, byte[] out, byte[] dataOut) {
        if (out == null) return NO_KEY;
        int code = Terminal.call(call);
        if (code == 0) System.arraycopy(out, 0, dataOut, 0, out.length);
        return code;
    }

    /** Triple DES over the first len bytes, CBC with an IV, else ECB; null without a key. */
    private static byte[] des(byte[] key, int mode, byte[] iv, byte[] data, int len) {
        if (key == null) return null;
        byte[] key3 = new byte[24];
        for (int i = 0; i < 24; i++) key3[i] = key[i % key.length];
        try {
            Cipher cipher = Cipher.getInstance(iv == null ? "DESede/ECB/NoPadding" : "DESede/CBC/NoPadding");
            SecretKeySpec spec = new SecretKeySpec(key3, "DESede");
            if (iv == null) cipher.init(mode, spec);
            else cipher.init(mode, spec, new IvParameterSpec(iv, 0, 8));
            return cipher.doFinal(data, 0, len);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
