/*
 * Plays piano samples from the piano folder, with its own timing for stopIn.
 */
package it.calvinex.toys.piano;

import android.os.Handler;

public class SoundPoolPiano extends SoundPoolStrumento {
	
	static String pre = "piano/";
	static String post = ".ogg";

	protected SoundPoolPiano(PianoActivity c, String name) {
		super(c, pre,post, name);
	}
	
	/**
	 * Runs onEnd after time ms and cuts the stream 50 ms later, instead of at the base's time*2;
	 * for time 400 the cut falls at 450 ms, not 800.
	 */
	public void stopIn(final int id,final int time,final Runnable onEnd){
		if(soundPool!=null){
			Handler h = new Handler();
			h.postDelayed(new Runnable(){			
				@Override
				public void run(){
					if(soundPool!=null){
						soundPool.stop(id);
					}
				}			
			},  time + 50);
			h.postDelayed(onEnd,time);
		}
	}
}
