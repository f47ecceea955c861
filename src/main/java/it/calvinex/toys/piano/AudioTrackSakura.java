/*
 * Instrument that plays WAV samples from the sakuraw/ asset folder; stopping a voice is ignored,
 * so notes ring out.
 */
package it.calvinex.toys.piano;

import android.content.Context;

public class AudioTrackSakura extends  AudioTrackStrumento {
	
	static String post =  ".wav";
	static String pre =  "sakuraw/";
	
	protected AudioTrackSakura(Context c, String name) {
		super(c, pre, post, name);
	}
	 
	@Override
	public void stop(int streamid) {
	// intentionally does nothing: the note keeps ringing
		
	}
	
	
	
}
