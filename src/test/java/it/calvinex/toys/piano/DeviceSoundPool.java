package it.calvinex.toys.piano;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test stand-in for the device's SoundPool: each asset load gets its own sample id and reports
 * itself loaded on the main looper, every play is kept in played, and a play of sample 0 (none
 * loaded) or on a released pool returns stream 0, as on a device.
 */
@Implements(SoundPool.class)
public class DeviceSoundPool extends ShadowSoundPool {
	@RealObject SoundPool pool;
	final List<Playback> played = new ArrayList<>();
	private final AtomicInteger ids = new AtomicInteger();
	private SoundPool.OnLoadCompleteListener onLoad;
	private boolean released;

	@Implementation
	protected void native_release() {
		released = true;
	}

	@Implementation
	protected int load(AssetFileDescriptor afd, int priority) {
		int id = ids.incrementAndGet();
		new Handler(Looper.getMainLooper()).post(() -> onLoad.onLoadComplete(pool, id, 0));
		return id;
	}

	@Override
	@Implementation
	protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		onLoad = listener;
	}

	@Override
	@Implementation(minSdk = 34)
	protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
		played.add(new Playback(soundId, left, right, priority, loop, rate));
		return soundId == 0 || released ? 0 : played.size();
	}
}
