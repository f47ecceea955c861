package it.calvinex.toys.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.WindowManager;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPool.class)
public class PianoActivityTest {
	static final String[] NAMES = {"sakura", "martino", "ludvico", "stellina", "hama", "wheels", "mcdonald", "casa"};

	static PianoActivity launch() {
		return loaded(Robolectric.buildActivity(PianoActivity.class).setup().get());
	}

	/** Waits for the instrument's loading thread, then delivers its load callbacks. */
	static PianoActivity loaded(PianoActivity a) {
		SoundPoolStrumento s = (SoundPoolStrumento) a.strumento;
		for (int i = 0; i < 500 && (s.soundPool == null || s.voiceSampleIds.size() < 2); i++)
			sleep(10);
		ShadowLooper.idleMainLooper();
		return a;
	}

	static void sleep(long ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	static DeviceSoundPool pool(PianoActivity a) {
		return Shadow.extract(((SoundPoolStrumento) a.strumento).soundPool);
	}

	static int drawable(ImageButton b) {
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheMainScreenWithSakuraCurrent() {
		PianoActivity a = launch();
		Intent launcher = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
		assertEquals(PianoActivity.class.getName(), launcher.getComponent().getClassName());
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		for (int i = 0; i < NAMES.length; i++) {
			assertTrue(a.personaggi[i] instanceof WrittenButton);
			assertEquals(NAMES[i], a.personaggi[i].getTag());
			assertEquals(i == 0 ? R.drawable.sakura_play : R.drawable.hidden, drawable(a.personaggi[i]));
		}
		for (Note n : Note.values())
			assertEquals(n, a.buttons[n.ordinal()].note);
		assertTrue(a.strumento instanceof SoundPoolSakura);
		assertEquals(8, ((SoundPoolStrumento) a.strumento).samples.size());
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(am).getLastAudioFocusRequest().durationHint);
	}
}
