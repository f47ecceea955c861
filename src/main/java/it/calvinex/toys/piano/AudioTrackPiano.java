/*
 * Piano instrument that plays WAV samples from the pianow/ asset folder, with tighter delayed-stop
 * timing than the base class.
 */
package it.calvinex.toys.piano;

import android.content.Context;
import android.os.Handler;

public class AudioTrackPiano extends  AudioTrackStrumento { 
	
	static String post =  ".wav";
	static String pre =  "pianow/";
	         
	protected AudioTrackPiano(Context c, String name) {
		super(c, pre, post, name);
	}
	 
	/**
	 * Delays are in milliseconds: r runs after sec ms and the voice stops 50 ms later, so sec 400
	 * gives 400 and 450.
	 */
	@Override
	public void stopIn(final int streamid, int sec, Runnable r)
	{
		Handler mHandler = new Handler();
		
		mHandler.postDelayed(new Runnable() {
            public void run() {
            	if (tracks!=null )
            	if (tracks[streamid]!=null)
            	tracks[streamid].stop();
            }
        },sec+50); // stop the track slightly after the callback runs
		mHandler.postDelayed(r,sec);  
	}
	
}
