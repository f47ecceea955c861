/*
 * Bell instrument that plays WAV samples from the bellsbw/ asset folder at reduced volume and lets
 * notes ring out.
 */
package it.calvinex.toys.piano;

import android.content.Context;

public class AudioTrackBells extends AudioTrackStrumento {
	
	static String post =  ".wav";
	static String pre =  "bellsbw/";
	
	protected AudioTrackBells(Context c, String name) {
		super(c, pre, post, name);
		
	}
	 
	
	/**
	 * A volume of 1.0 becomes 0.7.
	 */
	@Override
	public int play(Note n, boolean loop, float vol) {
		return super.play(n, loop, 0.7f*vol);		
	}
	
	@Override
	public void stop(int streamid) {
	// intentionally does nothing: the note keeps ringing
		
	}

	
	
}
