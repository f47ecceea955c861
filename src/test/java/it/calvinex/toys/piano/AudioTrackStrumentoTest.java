/*
 * Tests the AudioTrack-based instruments: building each mixer by name, reading its WAV samples,
 * capturing what the mixer thread writes through the CapturingAudioTrack shadow, fading a stopped
 * note, stopping after a delay, and freeing and reloading memory. Each test builds its instrument
 * through build(), which keeps it in strumento so that stopMixer() can clear it after the test,
 * even when an assertion fails. Output is read back in 16-bit mono samples at 22050 per second, so
 * 22050 samples make one second.
 */
package it.calvinex.toys.piano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CapturingAudioTrack.class)
public class AudioTrackStrumentoTest {
	/**
	 * JUnit makes a new test instance for each test, so every test gets its own activity to supply
	 * the assets and context.
	 */
	PianoActivity activity = Robolectric.buildActivity(PianoActivity.class).setup().get();
	AudioTrackStrumento strumento;

	AudioTrackStrumento build(String name) {
		// The cast fails at once if the factory returns a SoundPool-based instrument for this
		// type.
		return strumento = (AudioTrackStrumento) Strumento.getStrumento(name, activity, Strumento.Type.AudioTrack);
	}

	@After
	public void stopMixer() {
		// A test that has already cleared its instruments sets the field to null, so this step is
		// skipped.
		if (strumento != null)
			strumento.clearMemory();
	}

	/** Plays a note, optionally stops it at once, and returns the mixed output from the note on. */
	short[] playAndCapture(Note n, boolean stop) {
		// Empties the capture buffer, so the output read below starts with this note.
		CapturingAudioTrack.clear();
		int id = strumento.play(n, false, 1f);
		if (stop)
			strumento.stop(id);
		// Real sleeps, because the mixer runs on its own thread, which the main looper's clock
		// does not move. Up to 500 × 10 ms = 5 s are allowed for the three-second buffer to fill.
		for (int i = 0; i < 500 && CapturingAudioTrack.written().length < 3 * 22050; i++)
			PianoActivityTest.sleep(10);
		short[] out = CapturingAudioTrack.written();
		int first = 0;
		// Leading silence written before the note starts is dropped, so index 0 of the result is
		// the note's first non-zero sample.
		while (first < out.length && out[first] == 0)
			first++;
		return Arrays.copyOfRange(out, first, out.length);
	}

	static int lastSound(short[] out) {
		int last = out.length - 1;
		// Walks back from the end to the last non-zero sample. It returns 0 when only the first
		// sample sounds, and -1 for an empty array.
		while (last > 0 && out[last] == 0)
			last--;
		return last;
	}

	@Test
	public void buildsEachMixerFromItsWavSamplesAndPlaysNotesThroughIt() throws Exception {
		assertTrue(build("bells") instanceof AudioTrackBells);
		strumento.clearMemory();
		assertTrue(build("sakura") instanceof AudioTrackSakura);
		strumento.clearMemory();
		assertTrue(build("harp") instanceof AudioTrackPiano);
		assertEquals("harp", strumento.getName());
		strumento.clearMemory();
		build("piano");
		NoteSample e = strumento.noteSamples[Note.e.ordinal()];
		// The header must read as PCM format 1, one channel, 22050 Hz and 16 bits per sample.
		assertEquals(1, e.format);
		assertEquals(1, e.channels);
		assertEquals(22050, e.rate);
		assertEquals(16, e.bits);
		byte[] wav;
		try (InputStream in = activity.getAssets().open("pianow/e.wav")) {
			wav = in.readAllBytes();
		}
		// The sample data is the file after its 44-byte RIFF header.
		assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), e.data);

		short[] out = playAndCapture(Note.e, false);
		// The track reads each sample after stepping two bytes, so output sample i is e at byte 2i+2.
		int start = 0;
		// playAndCapture dropped the output's leading zeros, so the expected samples are skipped
		// up to the first one that sounds, which keeps the two sequences aligned.
		while (e.getCurrent(2 * start + 2) == 0)
			start++;
		for (int i = 0; i < 5000; i++)
			assertEquals(e.getCurrent(2 * (start + i) + 2), out[i]);
	}

	@Test
	public void aStoppedPianoNoteFadesWhileBellsAndSakuraRingOn() {
		build("piano");
		// At 22050 samples per second, the piano note is silent within about 0.45 s of its stop,
		// while the bells and sakura still sound after about 0.9 s.
		assertTrue(lastSound(playAndCapture(Note.g, true)) < 10_000);
		strumento.clearMemory();
		for (String ringing : new String[] {"bells", "sakura"}) {
			build(ringing);
			assertTrue(ringing, lastSound(playAndCapture(Note.g, true)) > 20_000);
			strumento.clearMemory();
		}
		// The loop has already cleared the last instrument, so stopMixer() has nothing left to do.
		strumento = null;
	}

	@Test
	public void stopInEndsTheNoteAfterTheDelayAndClearMemoryStopsTheMixer() {
		build("piano");
		boolean[] ended = {false};
		int id = strumento.play(Note.c, false, 1f);
		strumento.stopIn(id, 300, () -> ended[0] = true);
		// When 300 ms of looper time have passed the callback has run, but the track is marked as
		// stopping only after a further 50 ms.
		PianoActivityTest.idle(300);
		assertTrue(ended[0]);
		assertFalse(strumento.tracks[id].isStopping);
		PianoActivityTest.idle(50);
		assertTrue(strumento.tracks[id].isStopping);

		// The thread is kept because loadSamples() below starts a new one.
		Thread mixer = strumento.thread;
		strumento.clearMemory();
		assertFalse(mixer.isAlive());
		assertTrue(strumento.isClear());
		strumento.loadSamples();
		assertFalse(strumento.isClear());
		assertTrue(strumento.thread.isAlive());
		assertEquals(Note.values().length, Arrays.stream(strumento.noteSamples).filter(s -> s != null).count());
		// A stop still pending when the memory is cleared runs during the 400 ms idle, and the
		// test passes only if that does not throw.
		strumento.stopIn(strumento.play(Note.d, false, 1f), 300, () -> {});
		strumento.clearMemory();
		PianoActivityTest.idle(400);
	}

	@Test
	public void noteSampleReadsLittleEndianSamplesAndTrackFadesThemOut() {
		NoteSample s = build("piano").noteSamples[Note.c.ordinal()];
		// Little-endian pairs: 0x34, 0x12 reads as 0x1234, and 0xFE, 0xFF reads as 0xFFFE, which
		// is -2 as a signed short. Reading past the end gives 0.
		s.data = new byte[] {0x34, 0x12, (byte) 0xFE, (byte) 0xFF};
		assertEquals(0x1234, s.getCurrent(0));
		assertEquals(-2, s.getCurrent(2));
		assertEquals(0, s.getCurrent(4));

		// 40,000 bytes of 0x40 make 20,000 samples, each of value 0x4040.
		s.data = new byte[40_000];
		Arrays.fill(s.data, (byte) 0x40);
		s.dataSize = s.data.length;
		Track t = new Track();
		t.volume = 1f;
		t.play(s);
		// At volume 1 the sample passes through unchanged.
		assertEquals(0x4040, t.getCurrent());
		t.stop();
		int calls = 0;
		while (t.isPlaying) {
			t.getCurrent();
			calls++;
		}
		// At 22050 per second, the fade after stop() lasts roughly 0.41 to 0.46 s of samples.
		assertTrue(calls > 9_000 && calls < 10_100);
		t.play(s);
		// 20,000 reads cover all 20,000 samples, after which the track has run out and is no
		// longer playing.
		for (int i = 0; i < 20_000; i++)
			t.getCurrent();
		assertFalse(t.isPlaying);
	}
}
