/*
 * Plays sine-wave beeps through a static-mode AudioTrack. beep builds a tone for the given
 * frequency and duration with generateTone and then starts it.
 */
package org.elreria.devices;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class SwcfAisinoBeeper
{
	private Context mContext;
	
	public SwcfAisinoBeeper(Context context)
	{
		mContext = context;
	}
	
	public SwcfAisinoBeeper()
	{
		
	}

	public void setSoundOnKeypress(boolean enable)
	{	
	}

	// Stereo 16-bit 44.1 kHz sine wave, same sample written to both channels
	private AudioTrack generateTone(double freqHz, int durationMs) 
	{
	    // Counts the shorts for both channels, rounded down to an even number so each frame has a
	    // left and a right sample; 5 ms gives 441, which is kept as 440 (220 frames).
	    int count = (int)(44100.0 * 2.0 * (durationMs / 1000.0)) & ~1;
	    short[] samples = new short[count];
	    for(int i = 0; i < count; i += 2)
	    {
	        // i / 2 is the frame index and 44100 / freqHz is the period in frames, for example
	        // 44.1 at 1000 Hz; the amplitude scales to 0x7FFF.
	        short sample = (short)(Math.sin(2.0 * Math.PI * (i / 2) / (44100.0 / freqHz)) * 0x7FFF);
	        samples[i + 0] = sample;
	        samples[i + 1] = sample;
	    }
	    // The buffer size is in bytes, two per short.
	    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
	            AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, count * (Short.SIZE / 8), AudioTrack.MODE_STATIC);
	    track.write(samples, 0, count);
	    // Released once its last frame has played, so no track outlives its tone.
	    track.setNotificationMarkerPosition(count / 2);
	    track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener()
	    {
	        @Override
	        public void onMarkerReached(AudioTrack played)
	        {
	            played.release();
	        }

	        @Override
	        public void onPeriodicNotification(AudioTrack played)
	        {
	        }
	    });
	    return track;
	}

	public void beep(int freq, int duration)
	{
		AudioTrack track = generateTone(freq, duration);
		// play returns without waiting for the tone to finish.
		track.play();
	}

}
