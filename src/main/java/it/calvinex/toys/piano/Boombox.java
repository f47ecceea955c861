/*
 * Plays a stored tune note by note on the activity's tik handler. Each run plays notes[pos], then
 * reschedules itself after that note's duration until max is reached. Finishing resets the
 * activity and plays a localized clip, with an English fallback when play returns 0. After 1.5 s
 * it creates a Waitbox.
 */
package it.calvinex.toys.piano;

import java.util.List;

public class Boombox implements Runnable {
	int pos = 0;
	int max; 
	Note[] notes;
	List<Integer> times;
	PianoActivity p;
	static int oratuCount = 2;

	public Boombox(PianoActivity p, Tunes.Tune t, int pos, int max) {
		super();
		this.notes = t.notes;
		this.times = t.times;
		this.pos = pos;
		this.p = p;
		// A max of 0 means play the whole tune.
		if (max != 0)
			this.max = max;
		else
			this.max = notes.length;
	} 

	@Override
	public void run() { 

		int curt = times.get(pos); 
		p.playNote(notes[pos], curt - 50);
		pos++;
		if (pos < max)
			p.tik.postDelayed(this, curt);
		else
			stop(1400);

	}

	public void stopns() {
		p.tik.removeCallbacks(this);
		p.bbox = null;
	}

	public void stop(int wait) {
		p.tik.removeCallbacks(this);
		p.bbox = null;
		p.unsetRotation();
		p.listenOne(p.current);
		oratuCount--;
		p.tik.postDelayed(new Runnable() {
			public void run() {
				if (p.strumento.play("oratu" + PianoActivity.locale +".ogg", false, 1) == 0)
				{
					p.strumento.play("oratueng.ogg", false, 1);
				}
			}
		}, wait);
		p.tik.postDelayed(new Runnable() {
			public void run() {
				p.wbox = new Waitbox(p, notes, 0);
			}
		}, 1500);

	}

}
