/*
 * Feeds one note sample into an output stream: getCurrent returns the next value scaled by volume,
 * and after stop the volume drops by 0.0001 per call until the track ends.
 */
package it.calvinex.toys.piano;

public class Track {
	
	NoteSample current;
	
	boolean isPlaying=false,isStopping=false;
	int currentSample=0;
	float volume;
	
	public void play(NoteSample note){
		currentSample=0;
		isPlaying = true;
		isStopping = false;
		current = note;
	}
	
	private void stopNow(){
		currentSample=0;
		isPlaying = false;
		isStopping = false;
	}
	
	public void stop(){
		isStopping = true;
	}
	
	public short getCurrent(){
		short out = 0;
		if(isPlaying){
			if(currentSample >= current.dataSize){
				stopNow();
			}else {				
				if(isStopping && volume > 0){
					// From volume 1.0, a stop fades out over 10000 calls.
					volume -= 0.0001;
				}
				if(volume <= 0){
					stopNow();
				}else if(current!=null){
					currentSample += 2;
					out = (short) (current.getCurrent(currentSample) * volume);
				}
			}
		}			
		return out;
	}

}
