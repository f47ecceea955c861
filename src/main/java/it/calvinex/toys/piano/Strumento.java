/*
 * Base for an instrument: a name, a context, the on-screen keys, and abstract hooks for loading,
 * playing and stopping samples. getStrumento is the factory, choosing a class from the playback
 * type and the name.
 */
package it.calvinex.toys.piano;

import android.content.Context;
import android.util.Log;

public abstract class Strumento {
	
	public static enum Type{AudioTrack,SoundPool}
	
	protected PianoKey[] buttons;	
	Context con;
	private String name;
	protected Strumento(Context c, String name){
		this.con =c;
		this.name = name; 
	}

	public String getName(){
		return this.name;
	}
	
	/**
	 * Matches the exact, case-sensitive name.
	 */
	public boolean is(String another){
		return this.name.equals(another);
	}
	
	public abstract void clearMemory();
	/**
	 * returns true if the samples have been cleared
	 */
	public abstract boolean isClear();
	public abstract void loadSamples();	
	public abstract int play(Note note,boolean loop,float volume);
	public abstract int play(String filename,boolean loop,float volume);
	public abstract void stopIn(int id,int time, Runnable onEnd);
	public abstract void stop(int id);
	
	
	/**
	 * An unknown name falls back to the piano class but keeps the given name, so is() still
	 * matches it.
	 */
	public static Strumento getStrumento(String name,PianoActivity context,Type type){
		Log.e("Loading strumento:",name+type);
		if(type == Type.AudioTrack){
			if(name.equals(Strumenti.sakura.toString())){
				return new AudioTrackSakura(context,name);
			}else if(name.equals(Strumenti.piano.toString())){
				return new AudioTrackPiano(context,name);
			}else if(name.equals(Strumenti.bells.toString())){
				return new AudioTrackBells(context,name);
			}
			return new AudioTrackPiano(context,name);
		}
		// Any type other than AudioTrack reaches the SoundPool classes.
		if(name.equals(Strumenti.sakura.toString())){
			return new SoundPoolSakura(context,name);
		}else if(name.equals(Strumenti.piano.toString())){
			return new SoundPoolPiano(context,name);
		}else if(name.equals(Strumenti.bells.toString())){
			return new SoundPoolBells(context,name);			
		}
		return new SoundPoolPiano(context,name);
	}

	public void setButtons(PianoKey[] buttons) {
		this.buttons = buttons;
		
	}
		
}
