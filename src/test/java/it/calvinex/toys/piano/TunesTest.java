/*
 * Checks the static tune table and its text parser. Every character's tune names its instrument
 * and has one time per note, and put() replaces the tune of a name. In the parsed line, the first
 * token is the instrument, then notes and times alternate, with tenths of a second turned into
 * milliseconds.
 */
package it.calvinex.toys.piano;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class TunesTest {

	@Test
	public void eachCharacterHasItsTuneOnItsInstrument() {
		for (String name : PianoActivityTest.NAMES) {
			Tunes.Tune tune = Tunes.get(name);
			// martino plays on bells, sakura on its own instrument, and every other character on
			// piano.
			assertEquals(name, name.equals("sakura") ? "sakura" : name.equals("martino") ? "bells" : "piano", tune.strumento);
			assertEquals(name, tune.notes.length, tune.times.size());
		}
		Tunes.Tune sakura = Tunes.get("sakura");
		assertEquals(Note.a, sakura.notes[0]);
		assertEquals(Note.c_high, sakura.notes[8]);
		assertEquals(150, (int) sakura.times.get(11));
		Tunes.Tune other = Tunes.parse("piano c 1");
		Tunes.put("sakura", other);
		try {
			assertSame(other, Tunes.get("sakura"));
		} finally {
			// The table is static and shared by all tests, so the real tune is put back even if
			// the assertion fails.
			Tunes.put("sakura", sakura);
		}
	}

	@Test
	public void parseReadsNotesAndTimesAndDropsWhatItCannotRead() {
		Tunes.Tune t = Tunes.parse("bells\tc 3 ch 1.5 x 2 e four g");
		assertEquals("bells", t.strumento);
		assertArrayEquals(new Note[] {Note.c, Note.c_high, null, Note.e}, t.notes);
		// "3" becomes 300 ms and "1.5" becomes 150 ms. The unknown note "x" becomes null with its
		// 200, "four" becomes -1, and the "g" with no time after it is dropped.
		assertEquals(Arrays.asList(300, 150, 200, -1), t.times);
	}
}
