/*
 * Software mixer that plays note samples through one streaming AudioTrack. Construction loads
 * every note's WAV into noteSamples, creates a pool of Track voices and starts a high-priority
 * thread. play hands a sample to the next voice, and the thread repeatedly sums all voices into
 * buffer and writes it out. clearMemory stops the thread and drops the samples, so loadSamples
 * must run again before play.
 */
package it.calvinex.toys.piano;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

public class AudioTrackStrumento extends Strumento implements Runnable {
	

	/**
	 * Voice pool with half as many tracks as notes (8 notes give 4), reused round-robin.
	 */
	Track[] tracks;
	short[] buffer;
	Thread thread;
	AudioTrack track;
	/**
	 * Written by stop() and read by the mixing thread; volatile makes the change visible to the
	 * loop.
	 */
	volatile boolean stop = false;
	int sampleRate;
	int bufferSize = 22050;
	NoteSample[] noteSamples;
	int currentTrack = 0;
	String pre, post; 
	boolean isclear = true;

	public AudioTrackStrumento(Context context, String pre, String post, String name) {
		super(context, name);
		this.pre = pre;
		this.post = post;
		loadSamples();
	}
	
	
	@Override
	public void run() {
		    
		while (!stop) {
		 
			fill();	
			track.write(buffer, 0, bufferSize);
			
		}

	}

	/**
	 * Sums each voice's current sample; the short addition wraps around if the total leaves the
	 * 16-bit range.
	 */
	void fill() {
		for (int i = 0; i < buffer.length; i++) {
			short val = 0;
			for (int j = 0; j < tracks.length; j++) {
				Track t = tracks[j];
				val += t.getCurrent();
			}
			buffer[i] = val;
			Thread.yield();
		}
	}

	public void start() {

		int minSize = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (bufferSize < minSize) {
			bufferSize = minSize;
		}

		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize, AudioTrack.MODE_STREAM);
		track.play();

		buffer = new short[bufferSize];

		stop = false;
		thread = new Thread(this); 
		thread.setPriority(Thread.MAX_PRIORITY);
		thread.start();
	}

	/**
	 * Joins the mixing thread before dropping buffer and releasing the track, so the loop never
	 * writes to them afterwards.
	 */
	public void stop() {
		if (thread != null) {
			stop = true;
			try {
				thread.join();
			} catch (Exception e) {
			}
		}
		
		buffer = null;
		
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}  
	}
	
	@Override
	public int  play(Note n, boolean loop, float vol)
	{
		 // With 4 voices the index cycles 1, 2, 3, 0, so a fifth note reuses the first note's
		 // voice.
		 currentTrack = (currentTrack+1) % tracks.length;
		 tracks[currentTrack].volume = vol;
		 tracks[currentTrack].play(noteSamples[n.ordinal()]);
		 return  currentTrack;
	}
	
	@Override
	public int play(String voice, boolean loop, float vol) {
		// Named clips play nothing here, and 0 is returned.
		return 0;   
	}

	@Override
	public void stop(int streamid)
	{
		 tracks[streamid].stop();
	}


	@Override
	public void clearMemory() {
		
		stop();
		 
		noteSamples = null;
		tracks = null;
		isclear = true;
	}



	@Override
	public void loadSamples() {
		isclear = false;
		tracks =  new Track[Note.values().length/2];
		noteSamples = new NoteSample[Note.values().length];
		sampleRate = 22050;
		// This is 50 ms of audio: 22050 * 50 / 1000 = 1102.5, truncated to 1102 samples; start()
		// may raise it to the device minimum.
		bufferSize = (int) (sampleRate * 50 / 1000f);
		for (int c = 0; c < tracks.length; c++) {
			tracks[c] = new Track();
		}
		
		for (Note n : Note.values()) {
			try {
				String path = pre + n.toString() + post;
				NoteSample ns = new NoteSample(n, path, con);
				noteSamples[n.ordinal()] = ns;
				
			} catch (Exception e) {
			}
		}

		start();
	}


	@Override
	public void stopIn(final int streamid, int sec, Runnable r) {
		Handler mHandler = new Handler();
		
		mHandler.postDelayed(new Runnable() {
            public void run() {
            	if (tracks!=null )
            	if (tracks[streamid]!=null)
            		tracks[streamid].stop();
            }
        },sec*2);
		mHandler.postDelayed(r,sec);
	}


	@Override
	public boolean isClear()
	{
		return isclear;
	}
}
