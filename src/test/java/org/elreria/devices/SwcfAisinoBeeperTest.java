/*
 * Checks that a beep writes a two-channel sine of the asked pitch and length to the audio track.
 */
package org.elreria.devices;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.lanter.hits.ShadowToneAudioTrack;

public class SwcfAisinoBeeperTest extends DevicesTestBase {

    @Test
    public void playsASineToneOfTheGivenFrequencyAndLength() {
        SwcfDevicesPool.getBeeper().beep(880, 100);

        short[] samples = ShadowToneAudioTrack.written;
        assertEquals(2 * 4410, samples.length);
        int crossings = 0;
        for (int i = 2; i < samples.length; i += 2) {
            assertEquals(samples[i], samples[i + 1]);
            if ((samples[i - 2] < 0) != (samples[i] < 0)) crossings++;
        }
        // 880 Hz for 100 ms is 88 cycles with two sign changes each, counted on the left channel
        // only and allowed to be off by 2.
        assertEquals(2 * 88, crossings, 2);
    }
}
