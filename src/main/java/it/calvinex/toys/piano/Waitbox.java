/*
 * Walks the player through a tune one note at a time: each next lights the key for the note at
 * pos, records it as waitingNote and advances pos, and after the last note it plays the applause
 * clip and unlocks the following level. The first key pulses via pleasePress, and later keys light
 * with press.
 */
package it.calvinex.toys.piano;

import android.content.Context;
import android.content.SharedPreferences;

public class Waitbox {

	Note[] notes;
	PianoActivity activity;
	Note waitingNote;
	int pos=0;
	boolean first=true;
	public Waitbox(PianoActivity a, Note[] notes, int pos) {
		this.notes = notes;
		this.pos = pos;
		this.activity = a;
		next();
	}
	/**
	 * return false if it has been completed (by reaching all notes)
	 */
	public boolean next(){
		boolean out = true;
		if(pos < notes.length ){
			final PianoKey button = activity.buttons[notes[pos].ordinal()];
			// A repeated note releases the key and presses it again 100 ms later, so the repeat
			// shows; pos and waitingNote change only then.
			if(pos > 0 && notes[pos]  == notes[pos-1] ){
				button.release();
				activity.tik.postDelayed(new Runnable(){					
					@Override
					public void run() {
						button.press();
						waitingNote = notes[pos];
						pos++;
					}
				}, 100);
			}else{
				if(first){
					button.pleasePress();
					first=false;
				}else{
					button.press();
				}
				waitingNote = notes[pos];
				pos++;
			}
		}else{
			activity.strumento.play("applauso.ogg", false, 1.0f);
			if(activity.enabledUpto == activity.current){
				// On the last level the end dialog shows and nothing more is unlocked.
				if(activity.current >= activity.personaggi.length - 1){
					activity.showEndDialog();
					activity.personaggi[activity.current].setImageDrawable(activity.getDrawableFor(activity.current,true,true));
					return false;
				}
				activity.enabledUpto++;
				activity.enableOne(activity.enabledUpto);
				SharedPreferences.Editor edit = activity.getPreferences(Context.MODE_PRIVATE).edit();
				edit.putInt("enabledUpto", activity.enabledUpto);
				edit.commit();
			}
			activity.personaggi[activity.current].setImageDrawable(activity.getDrawableFor(activity.current,true,true));			
			out = false;
		}
		return out;
	}

}
