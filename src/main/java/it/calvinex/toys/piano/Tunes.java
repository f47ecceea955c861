/*
 * Holds the built-in tunes by key, in insertion order, and parses the compact text form that most
 * of them use. A text tune starts with an instrument name followed by pairs of note letter and
 * duration; parse turns these into parallel notes and times, where notes[i] lasts times.get(i).
 * martino is built directly with the same fields.
 */
package it.calvinex.toys.piano;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class Tunes {
	
	private static LinkedHashMap<String, Tune> tunes = new LinkedHashMap<String,Tune>();
	
	public static Tune get(String key){
		return tunes.get(key);
	}
	
	/**
	 * Returns the tune stored earlier under key, or null.
	 */
	public static Tune put(String key,Tune tune){
		return tunes.put(key, tune);
	}
	
	static{
		
		// In parsed form a duration of 3 becomes 300 and 1.5 becomes 150, the same units as the
		// martino times.
		tunes.put("sakura",  parse(
				"sakura " +
					"a 3 a 3 b 6 " +
					"a 3 a 3 b 6 " +
					"a 3 b 3 ch 3 b 3 a 3 b 1.5 a 1.5 f 6"
		));
		Tune martino = new Tune();		
		martino.notes = new Note[]{
		 Note.c,Note.d,Note.e,
		 Note.c,Note.c,Note.d,Note.e,
		 Note.c,Note.e,Note.f,
		 Note.g,Note.e,Note.f,
		 Note.g,Note.g,Note.a,Note.g,Note.f,
		 Note.e,Note.c,Note.g,Note.a,Note.g,Note.f,
		 Note.e,Note.c,Note.d,
		 Note.d,Note.c,Note.d,
		 Note.d,Note.c
		};
		// One time per note, in the same order and with the same length as the notes array above.
		martino.times = Arrays.asList(	600,	600,	600,	
									600,	600,	600,	600, 
									600,	600,	600, 
									1200,	600,	600, 
									1200,	300,	300,	300,	300, 
									600,	600,	300,	300,	300,	300, 
									600,	600,	600, 
									600,	1200,	600, 
									600,	1200	);
		martino.strumento = "bells";
		
		tunes.put("martino",martino);
		tunes.put("ludvico", parse(
				"piano 	" +
					"e 3 e 3 f 3 g 3 g 3 f 3 e 3 d 3 c 3 c 3 d 3 e 3 e 4.5 d 1.5 d 6	" +
					"e 3 e 3 f 3 g 3 g 3 f 3 e 3 d 3 c 3 c 3 d 3 e 3 d 4.5 c 1.5 c 6"
			)
		);
		tunes.put("stellina", parse(
				"piano 	" +
					"g 6 a 3 a 3 g 6 e 6 	" +
					"g 6 a 3 a 3 g 6 e 6 	" +
					"g 6 a 3 a 3 g 6 e 6 	" +
					"g 6 a 3 a 3 g 6 e 6 	" +
					"g 6 a 3 g 3 b 6 b 3 a 3 g 3 f 3 	" +
					"e 3 d 3 c 6 c 6"
			)
		);
		tunes.put("hama", parse(
				"piano 	" +
					"c 6 c 3 d 3 e 6 e 6 d 3 c 3 d 3 e 3 c 12 	" +
					"e 6 e 3 f 3 g 6 g 6 f 3 e 3 f 3 g 3 e 12 	" +
					"ch 6 ch 3 ch 3 b 6 b 6 a 6 a 3 a 3 g 12 	" +
					"c 6 c 3 d 3 e 6 e 6 d 3 c 3 d 3 e 3 c 12"
			)
		);
		tunes.put("wheels", parse(
				"piano 	" +
					"f 3 f 3 f 3 a 3 ch 3 a 3 f 6 	" +
					"g 3 g 3 g 6 e 3 d 3 c 6 	" +
					"f 3 f 3 f 3 a 3 ch 3 a 3 f 6 	" +
					"g 6 c 3 c 3 f 12"
			)
		);
		tunes.put("mcdonald", parse(
				"piano 	" +
					"g 3 g 3 g 3 d 3 e 3 e 3 d 6 b 3 b 3 a 3 a 3 g 12 	" + 
					"g 3 g 3 g 3 d 3 e 3 e 3 d 6 b 3 b 3 a 3 a 3 g 12"
			)
		);
		tunes.put("casa", parse(
				"piano 	" +
					"e 3 e 3 f 3 g 6 	" +
					"e 3 a 3 a 3 a 3 g 6 	" +
					"e 3 g 3 g 3 g 3 f 6 	" +
					"d 3 f 3 f 3 f 3 e 6 	" +
					"c 3 e 3 e 3 f 3 g 6 	" +
					"e 3 a 3 a 3 a 3 g 6 	" +
					"e 3 g 3 g 3 g 3 f 6 	" +
					"d 3 f 3 f 3 f 3  e 6 	" +
					"c 3"
			)
		);
	}

	public static Tune parse(String line){
		// The default delimiters include tabs, so the tabs and double spaces in the tune strings
		// only separate tokens.
		StringTokenizer st = new StringTokenizer(line);
		LinkedList<Note> notes = new LinkedList<Note>();
		ArrayList<Integer> times = new ArrayList<Integer>(30);
		Tune t = new Tune();
		// The string needs at least one token, or nextToken throws.
		t.strumento = st.nextToken();
		while(st.hasMoreTokens()) {
			String note = st.nextToken();
			// A trailing note with no duration is dropped.
			if(st.hasMoreTokens()){
				String time = st.nextToken();
				notes.add(noteFor(note));
				times.add(timeFor(time));
			}
			else break;
		}
		
		t.times = times;
		t.notes = notes.toArray(new Note[notes.size()]);
		return t;
	}

	static Note noteFor(String token) {
		// Any token other than a to g or ch yields null, which parse stores as it is.
		return 
			token.equals("a") ? Note.a
			:token.equals("b") ? Note.b 
			:token.equals("c") ? Note.c
			:token.equals("d") ? Note.d
			:token.equals("e") ? Note.e
			:token.equals("f") ? Note.f
			:token.equals("g") ? Note.g
			:token.equals("ch") ? Note.c_high
			: null;
	}
	
	static int timeFor(String token){
		int time = -1;
		try{
			// Scales by 100 and truncates, so 4.5 gives 450; a token that is not a number gives
			// -1.
			time = (int)( Float.parseFloat(token) * 100);
		}catch(NumberFormatException e){};
		return time;
	}

	/**
	 * notes and times must have equal length, which parse ensures by adding them in pairs.
	 */
	public static class Tune{
		Note[] notes;
		List<Integer> times; 
		String strumento;
	}
	
	
}
