package org.lanter.hits;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Part of the host's stand-in: Robolectric's ShadowAudioTrack takes byte writes but not short[]
 * ones, so a static track written with shorts never becomes initialized and play() throws. This
 * shadow takes the samples, as a device would, and keeps the last ones written.
 */
@Implements(AudioTrack.class)
public class ShadowToneAudioTrack extends ShadowAudioTrack {
    public static short[] written;

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        written = java.util.Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts);
        return sizeInShorts;
    }
}
