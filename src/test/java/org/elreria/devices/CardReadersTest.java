/*
 * Drives the magnetic stripe reader and the chip reader from the pool against the Terminal test
 * double. It checks what comes back in the caller's buffers and which Terminal calls were
 * recorded. Each test starts from the fresh terminal and pool that DevicesTestBase sets up.
 */
package org.elreria.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vanstone.Terminal;
import com.vanstone.trans.api.struct.ApduSend;

import org.junit.Test;

import java.util.Arrays;

public class CardReadersTest extends DevicesTestBase {

    @Test
    public void magneticStripeReadsTheSwipedTracks() {
        Terminal.tracks = new String[]{"B4111111111111111^CARDHOLDER/A^2512101", "4111111111111111=2512101"};
        SwcfAisinoMsrReader msr = SwcfDevicesPool.getMsrReader();
        byte[] buffer = new byte[256];
        byte[] lengths = new byte[3];

        assertEquals(0, msr.MagOpen_Api());
        // MagRead_Api is expected to put the tracks back to back in buffer, with their lengths in
        // lengths, so track 2 starts at offset lengths[0]; with these tracks that is 38 bytes,
        // then 24.
        assertEquals(0, msr.MagRead_Api(buffer, lengths));
        assertEquals(Terminal.tracks[0], new String(buffer, 0, lengths[0]));
        assertEquals(Terminal.tracks[1], new String(buffer, lengths[0], lengths[1]));
        assertEquals(0, msr.MagClose_Api());
        msr.MagReset_Api();
        assertTrue(Terminal.calls.contains("MagCardApi.MagReset_Api"));
    }

    @Test
    public void chipCardPowersUpAndExchangesApdus() {
        Terminal.atr = SwcfUtils.hexStringToByteArray("3B6800000073C84000009000");
        Terminal.apduAnswer = SwcfUtils.hexStringToByteArray("6F0A8407A00000000410109000");
        SwcfAisinoScrReader scr = SwcfDevicesPool.getScrReader();
        byte[] atr = new byte[64];
        byte[] atrLength = new byte[1];

        // The ATR comes back in the 64-byte buffer with its length in atrLength[0], which is 12
        // bytes here.
        assertEquals(0, scr.IccPowerUp(atr, atrLength));
        assertArrayEquals(Terminal.atr, Arrays.copyOf(atr, atrLength[0]));
        assertEquals(0, scr.IccCardPresent());

        byte[] header = {0x00, (byte) 0xA4, 0x04, 0x00};
        byte[] aid = SwcfUtils.hexStringToByteArray("A0000000041010");
        byte[] rbuf = new byte[64];
        // IccSendAPDU returns the number of answer bytes, 13 here. The ApduSend that Terminal
        // recorded must carry the header as Command, the data length as Lc and the data at the
        // start of DataIn.
        assertEquals(Terminal.apduAnswer.length, scr.IccSendAPDU(header, aid, aid.length, 0, rbuf));
        assertArrayEquals(Terminal.apduAnswer, Arrays.copyOf(rbuf, Terminal.apduAnswer.length));
        ApduSend sent = Terminal.apdus.get(0);
        assertArrayEquals(header, sent.Command);
        assertEquals(aid.length, sent.Lc);
        assertArrayEquals(aid, Arrays.copyOf(sent.DataIn, aid.length));

        // A reply buffer one byte shorter than the answer makes IccSendAPDU return 0 instead of a
        // length.
        assertEquals(0, scr.IccSendAPDU(header, aid, aid.length, 0, new byte[Terminal.apduAnswer.length - 1]));

        scr.IccPowerOff();
        assertTrue(Terminal.calls.contains("IcApi.IccPowerOff_Api"));
    }
}
