/*
 * Writes a master key and a work key, then checks DES, CBC and MAC results against one known block
 * and against each other, plus the PIN pad serial read.
 */
package org.elreria.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.vanstone.Terminal;

import org.junit.Test;

public class SwcfAisinoSecProviderTest extends DevicesTestBase {
    static final byte[] MASTER = SwcfUtils.hexStringToByteArray("0123456789ABCDEF");
    static final byte[] PLAIN = SwcfUtils.hexStringToByteArray("4E6F772069732074");

    @Test
    public void writesKeysAndComputesDesCbcAndMacUnderThem() {
        SwcfAisinoSecProvider sec = SwcfDevicesPool.getSecProvider();
        byte[] out = new byte[16];

        assertEquals(0, sec.PedWriteMKey_Api(1, 1, MASTER));
        // As these calls use PedDes_Api, its first three arguments are the key index, the mode (1
        // encrypt, 0 decrypt) and the key kind (0 master, 1 work).
        assertEquals(0, sec.PedDes_Api(1, 1, 0, PLAIN, 8, out));
        // This is single DES of PLAIN under the 8-byte MASTER.
        assertEquals("3FA40E8A984D4815", SwcfUtils.byteArrayToHexString(out, 8));

        // A work key arrives encrypted under the master key: this one is PLAIN.
        assertEquals(0, sec.PedWriteWKey_Api(1, 2, 1, out.clone()));
        byte[] underWork = new byte[8];
        assertEquals(0, sec.PedDes_Api(2, 1, 1, PLAIN, 8, underWork));
        // The work key differs from the master key, so its ciphertext must differ too.
        assertNotEquals(SwcfUtils.byteArrayToHexString(out, 8), SwcfUtils.byteArrayToHexString(underWork, 8));
        byte[] back = new byte[8];
        assertEquals(0, sec.PedDes_Api(2, 0, 1, underWork, 8, back));
        assertArrayEquals(PLAIN, back);

        byte[] twoBlocks = new byte[16];
        System.arraycopy(PLAIN, 0, twoBlocks, 0, 8);
        System.arraycopy(PLAIN, 0, twoBlocks, 8, 8);
        byte[] cbc = new byte[16];
        assertEquals(0, sec.PedDesCBC_Api(2, 1, 1, new byte[8], 8, twoBlocks, 16, cbc));
        // With a zero IV, the first CBC block equals the plain DES block. The second block is
        // chained, so it differs even though its plaintext is the same.
        assertEquals(SwcfUtils.byteArrayToHexString(underWork, 8), SwcfUtils.byteArrayToHexString(cbc, 8));
        assertNotEquals(SwcfUtils.byteArrayToHexString(cbc, 8), SwcfUtils.byteArrayToHexString(cbc, 16).substring(16));

        byte[] mac = new byte[8];
        assertEquals(0, sec.PedMac_Api(2, 0, twoBlocks, 16, mac, 0));
        // The MAC of the two blocks equals the last CBC block under the same work key.
        assertEquals(SwcfUtils.byteArrayToHexString(cbc, 16).substring(16), SwcfUtils.byteArrayToHexString(mac, 8));
    }

    @Test
    public void readsThePinPadSerialNumberWithoutItsLengthPrefix() {
        Terminal.pinPadSn = "08A1B2C3D4";
        // The leading 08 gives the length of the 8 characters that follow, and it is dropped.
        assertEquals("A1B2C3D4", SwcfDevicesPool.getSecProvider().PedReadPinPadSn_Api());

        Terminal.fail("PedApi.PEDReadPinPadSn_Api", 1);
        // A failed read gives an empty string.
        assertEquals("", SwcfDevicesPool.getSecProvider().PedReadPinPadSn_Api());
    }
}
