/*
 * Drives the PIN pad's offline and online PIN entry, with Terminal supplying the keys pressed and
 * recording the lengths allowed, and checks each result code and the PIN or PIN block returned.
 */
package org.elreria.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.vanstone.Terminal;

import org.junit.Test;

public class SwcfAisinoPinpadTest extends DevicesTestBase {

    @Test
    public void offlinePinComesBackAsTypedWithTheEntrysResultCode() {
        SwcfAisinoPinpad pinpad = SwcfDevicesPool.getPinpad();
        Terminal.pinEntry = "1234";
        assertEquals(0, pinpad.GetOfflineHolderPwd("PIN", "100.00", 4, 6, 30));
        assertEquals("1234", pinpad.GetOfflinePIN());
        // The bounds 4 and 6 reach the pad as the list of every allowed length: 4, 5 and 6.
        assertArrayEquals(new byte[]{4, 5, 6}, Terminal.pinLengths);

        String[] entries = {"cancel", "timeout", "error"};
        // Cancel, timeout and error presses map to codes 5, 3 and 4.
        int[] codes = {5, 3, 4};
        for (int i = 0; i < entries.length; i++) {
            Terminal.pinEntry = entries[i];
            assertEquals(codes[i], pinpad.GetOfflineHolderPwd("PIN", "100.00", 4, 12, 30));
        }

        // A failing SDK entry call gives result 2.
        Terminal.fail("PedApi.PEDGetExpress_Api", 1);
        assertEquals(2, pinpad.GetOfflineHolderPwd("PIN", "100.00", 4, 12, 30));
    }

    @Test
    public void onlinePinBlockIsTheIso0BlockUnderTheWorkKey() {
        SwcfAisinoSecProvider sec = SwcfDevicesPool.getSecProvider();
        SwcfAisinoPinpad pinpad = SwcfDevicesPool.getPinpad();
        sec.PedWriteMKey_Api(1, 2, SwcfUtils.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210"));
        // Work key 3 is written encrypted under master key 2.
        sec.PedWriteWKey_Api(1, 3, 2, SwcfUtils.hexStringToByteArray("00112233445566778899AABBCCDDEEFF"));
        Terminal.pinEntry = "1234";

        assertEquals(0, pinpad.GetOnlinePinBlock("PIN", "100.00", "4111111111111111", 3, 0, 4, 4, 30));
        assertArrayEquals(new byte[]{4}, Terminal.pinLengths);
        byte[] clear = new byte[8];
        pinpad.PedDes_Api(3, 0, 1, SwcfUtils.hexStringToByteArray(pinpad.GetPINBlock()), 8, clear);
        // This is ISO format 0. The PIN field 041234FFFFFFFFFF XOR the PAN field 0000111111111111
        // (the 12 PAN digits before the check digit) gives 041225EEEEEEEEEE.
        assertEquals("041225EEEEEEEEEE", SwcfUtils.byteArrayToHexString(clear, 8));

        Terminal.pinEntry = "";
        // An empty entry gives 10 and leaves the PIN block empty.
        assertEquals(10, pinpad.GetOnlinePinBlock("PIN", "100.00", "4111111111111111", 3, 0, 4, 12, 30));
        assertEquals("", pinpad.GetPINBlock());
        Terminal.pinEntry = "cancel";
        assertEquals(5, pinpad.GetOnlinePinBlock("PIN", "100.00", "4111111111111111", 3, 0, 4, 12, 30));
        Terminal.fail("PedApi.PEDGetPwd_Api", 1);
        assertEquals(2, pinpad.GetOnlinePinBlock("PIN", "100.00", "4111111111111111", 3, 0, 4, 12, 30));
    }
}
