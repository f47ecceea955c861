/*
 * Plays an instrument's notes and voice clips through one SoundPool filled from app assets. The
 * constructor stores the path prefix and suffix, attaches the keys, and loads one sample per note
 * plus each file in the voice folder; when a note's sample finishes decoding, the listener marks
 * that key loaded. play returns a stream id that stop and stopIn later fade or cut, and after
 * clearMemory releases the pool they all do nothing until loadSamples runs again.
 */
package it.calvinex.toys.piano;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import java.util.HashMap;

public class SoundPoolStrumento extends Strumento {
	
	SoundPool soundPool;
	HashMap<Note,Integer> samples = new HashMap<Note,Integer>();
	/**
	 * Reverse of samples, so the load listener, which receives only a sample id, can find the key
	 * to mark.
	 */
	SparseArray<Note> noteBySampleId = new SparseArray<Note>();
	HashMap<String,Integer> voiceSampleIds = new HashMap<String,Integer>();
	String voiceFolder = "voice";
	String pre,post; 
	boolean isclear=true;
	
	protected SoundPoolStrumento(PianoActivity c,String pre,String post,String name){	
		super(c,name);
		this.pre = pre;this.post = post;
		// Set before loading, since the load listener skips all marking while buttons is null.
		setButtons(c.buttons);
		loadSamples();
	}
	
	@Override
	public void clearMemory() {
		if(this.soundPool != null){
			soundPool.release();
			soundPool = null;
		}
		samples.clear();
		for(Note n : Note.values()){
			buttons[n.ordinal()].loaded = false;
			buttons[n.ordinal()].invalidate();
		}
		isclear = true;
	}
	
	@Override
	public void loadSamples(){
		isclear = false;
		final SoundPool.OnLoadCompleteListener loadListener = new SoundPool.OnLoadCompleteListener() {
	        public void onLoadComplete(SoundPool sound, int sampleId,int status) {
	        	if(buttons != null && noteBySampleId.get(sampleId) != null){
	        		buttons[noteBySampleId.get(sampleId).ordinal()].loaded = true;
	        		buttons[noteBySampleId.get(sampleId).ordinal()].invalidate();
	        	}
	        }
	    };
		// Loading runs on the calling thread, so that the pool and the sample ids exist when
		// setStrumento previews note C right after construction. SoundPool.load itself decodes in
		// the background.
		// soundpool init
		if(soundPool==null){
			soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
			soundPool.setOnLoadCompleteListener(loadListener);
		}
		// loading samples
		samples.clear();
		noteBySampleId.clear();
		voiceSampleIds.clear();
		final AssetManager am = con.getAssets();
		for(Note n: Note.values()){
			try{
				// For prefix piano/, suffix .ogg and a note whose string is c, this opens
				// piano/c.ogg; a missing asset is skipped, so that note has no sample and its key
				// stays unmarked.
				String assetName = pre + n.toString() + post;
				AssetFileDescriptor afd= am.openFd(assetName);
				int soundId = soundPool.load(afd, 1);
				afd.close();
				samples.put(n, soundId);
				noteBySampleId.put(soundId, n);
			}catch(Exception e2){
			}
		}
		try {
			final String[] vocs = am.list(voiceFolder);
			for(String s : vocs){
				String fullname = voiceFolder +"/"+s;
				AssetFileDescriptor afdd= am.openFd(fullname);
				int soundId = soundPool.load(afdd, 1);
				afdd.close();
				// Keyed by bare file name, so voice/applauso.ogg is played as applauso.ogg.
				voiceSampleIds.put(s, soundId);
			}
		} catch (Exception e1) {}
	}
	
	
	@Override
	public int play(Note note,boolean loop,float volume){
		int id = 0;
		if(soundPool!=null){
			int snd = 0;
			try{
				// A note without a sample throws on unboxing, leaving snd at 0.
				snd = samples.get(note);
			}catch(Exception e1){}
			// A loop value of -1 repeats the stream until it is stopped, and 0 plays it once.
			id = soundPool.play(snd, volume, volume, 1, loop ? -1 : 0, 1.0f);
		}
		return id;
	}

	@Override
	public int play(String file,boolean loop,float volume){
		int id = 0;
		if(soundPool!=null){
			int snd = 0;
			try{
				snd = voiceSampleIds.get(file);
			}catch(Exception e1){
				Log.e("Voice",e1.toString());
			}
			Log.d("Play",file);
			id = soundPool.play(snd, volume, volume, 1, loop ? -1 : 0, 1.0f);
		}
		return id;
	}
	
	/**
	 * onEnd fires after time ms and the stream is cut after twice that, so time 500 gives 500 ms
	 * and 1000 ms.
	 */
	public void stopIn(final int id,final int time,final Runnable onEnd){
		if(soundPool!=null){
			Handler h = new Handler();
			h.postDelayed(new Runnable(){			
				@Override
				public void run(){
					if(soundPool!=null){
						soundPool.stop(id);
						soundPool.setVolume(id,0,0);
					}
				}			
			},  time * 2);
			h.postDelayed(onEnd,time);
		}
	}
	
	
	/**
	 * Fades the stream instead of cutting it: volume drops to 0.3 at once, to 0.15 at 300 ms, and
	 * the stream stops at 400 ms; each delayed step checks the pool again in case clearMemory
	 * released it.
	 */
	public void stop(final int streamId){
		if(soundPool!=null){
			Handler h = new Handler(); 
			soundPool.setVolume(streamId,0.3f,0.3f);
			h.postDelayed(new Runnable(){			
				@Override
				public void run(){
					if(soundPool!=null){				
						soundPool.setVolume(streamId,0.15f,0.15f);
					}
				}			
			},  300);
			h.postDelayed(new Runnable(){			
				@Override
				public void run(){
					if(soundPool!=null){
						soundPool.stop(streamId);
						soundPool.setVolume(streamId,0,0);
					}
				}			
			},  400);
		}
	}

	@Override
	public boolean isClear() {
		return isclear; 
	}	
}
