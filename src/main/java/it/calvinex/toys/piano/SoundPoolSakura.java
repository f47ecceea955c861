/*
 * Plays shamisen samples from the shamisen folder; stop does nothing, so each note plays to its
 * end.
 */
package it.calvinex.toys.piano;

public class SoundPoolSakura extends SoundPoolStrumento {
	
	static String pre = "shamisen/";
	static String post = ".ogg";

	protected SoundPoolSakura(PianoActivity c, String name) {
		super(c, pre,post,name);
	}
	
	@Override
	public void stop(int id){
	}
}
