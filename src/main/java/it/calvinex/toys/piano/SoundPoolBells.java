/*
 * Plays bell samples from the bellsb folder at 0.7 times the asked volume, so 1.0 becomes 0.7;
 * stop does nothing, so notes ring out.
 */
package it.calvinex.toys.piano;

public class SoundPoolBells extends SoundPoolStrumento {
	static String pre = "bellsb/";
	static String post = ".ogg";

	protected SoundPoolBells(PianoActivity c, String name) {
		super(c, pre,post, name);
	}
	
	public int play(Note note,boolean loop,float volume){
		return super.play(note, loop, 0.7F*volume);
		
	}
	
	public void stop(int id){
	}
}
