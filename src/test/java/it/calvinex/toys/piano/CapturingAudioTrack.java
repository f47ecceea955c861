package it.calvinex.toys.piano;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test stand-in for the device's audio output: keeps the first three seconds of 16-bit samples
 * written to any AudioTrack since the last clear().
 */
@Implements(AudioTrack.class)
public class CapturingAudioTrack extends ShadowAudioTrack {
	static final short[] out = new short[3 * 22050];
	static int length;

	static synchronized void clear() {
		length = 0;
	}

	static synchronized short[] written() {
		return java.util.Arrays.copyOf(out, length);
	}

	@Implementation
	protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
		synchronized (CapturingAudioTrack.class) {
			int n = Math.min(size, out.length - length);
			System.arraycopy(data, offset, out, length, n);
			length += n;
		}
		return size;
	}
}
