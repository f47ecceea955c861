/*
 * Drives PianoActivity under Robolectric, with the DeviceSoundPool shadow recording every
 * SoundPool play and native graphics so that drawn pixels can be read. Helpers build multi-finger
 * touch events, taps and back presses, move the main looper's clock, and look up the current
 * instrument's pool, sample ids and the images on the buttons. Progress, options and registration
 * are seeded in the "PianoActivity" preferences or in a saved Bundle before the activity is built,
 * because the tests expect these values to be read when it starts. The scheduled steps of a tune,
 * the voice clip, the guide and its pulsing move on only through idle(), so each wait below is
 * counted in looper milliseconds.
 */
package it.calvinex.toys.piano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceSoundPool.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PianoActivityTest {
	/**
	 * The character tags in screen order; the index into this array is the index into personaggi
	 * and the value enabledUpto counts up to, with 7 for the last.
	 */
	static final String[] NAMES = {"sakura", "martino", "ludvico", "stellina", "hama", "wheels", "mcdonald", "casa"};

	/** Starts the app; then animation frames wait for the clock instead of moving it on. */
	static PianoActivity launch() {
		PianoActivity a = Robolectric.buildActivity(PianoActivity.class).setup().get();
		ShadowChoreographer.setPaused(true);
		return a;
	}

	static SharedPreferences prefs() {
		// This is the same preference file the activity reads and writes, so tests can seed it
		// before launch and check it afterwards.
		return RuntimeEnvironment.getApplication().getSharedPreferences("PianoActivity", Context.MODE_PRIVATE);
	}

	static void idle(long ms) {
		// Runs the main-looper tasks that fall due within the next ms milliseconds of looper time.
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	static void sleep(long ms) {
		// Unlike idle(), this lets real time pass, which the back-button test and the audio mixer
		// thread rely on.
		try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	static List<Playback> played(PianoActivity a) {
		// Each instrument has its own pool, so switching characters starts a fresh list. The cast
		// fails if the current instrument is not SoundPool-based.
		return ((DeviceSoundPool) Shadow.extract(((SoundPoolStrumento) a.strumento).soundPool)).played;
	}

	static int sample(PianoActivity a, Note n) {
		// The sample id the instrument got when it loaded n, to compare with Playback.soundId.
		return ((SoundPoolStrumento) a.strumento).samples.get(n);
	}

	static int voice(PianoActivity a, String clip) {
		// Looked up by clip file name; unboxing throws if that clip was never loaded.
		return ((SoundPoolStrumento) a.strumento).voiceSampleIds.get(clip);
	}

	static int drawable(ImageButton b) {
		// The resource id of the button's current image, which is how the tests tell which picture
		// of a character is showing.
		return shadowOf(b.getDrawable()).getCreatedFromResId();
	}

	static PianoKey key(PianoActivity a, Note n) {
		// Keys are stored by Note ordinal.
		return a.buttons[n.ordinal()];
	}

	static PorterDuffColorFilter lit(Note n) {
		// The filter a lit key carries: its own colour in DARKEN mode. Comparing it with
		// getColorFilter() relies on PorterDuffColorFilter equality by colour and mode.
		return new PorterDuffColorFilter(PianoKey.colors[n.ordinal()], PorterDuff.Mode.DARKEN);
	}

	/** A touch event with one finger on each key; action and pressure go to the last finger. */
	static void touch(PianoActivity a, int action, Note[] keys, float... pressures) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[keys.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[keys.length];
		// Finger i gets pointer id i and lies at the centre of its key in screen coordinates, so
		// pressures needs at least one value per key.
		for (int i = 0; i < keys.length; i++) {
			PianoKey k = key(a, keys[i]);
			int[] at = new int[2];
			k.getLocationOnScreen(at);
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[0] + k.getWidth() / 2f;
			coords[i].y = at[1] + k.getHeight() / 2f;
			coords[i].pressure = pressures[i];
		}
		long now = SystemClock.uptimeMillis();
		// The last finger's index is shifted into the action, so POINTER_DOWN or POINTER_UP
		// applies to it. With keys e and g, POINTER_DOWN carries index 1, meaning g goes down;
		// with one key the shift adds 0.
		a.dispatchTouchEvent(MotionEvent.obtain(now, now, action | (keys.length - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
				keys.length, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	static void tap(PianoActivity a, Note n) {
		touch(a, MotionEvent.ACTION_DOWN, new Note[] {n}, 1f);
		touch(a, MotionEvent.ACTION_UP, new Note[] {n}, 1f);
	}

	/** Taps the current character and waits for its tune, the voice clip and the guide. */
	static Tunes.Tune listen(PianoActivity a) {
		// The tune is found by the tag of the current character.
		Tunes.Tune tune = Tunes.get((String) a.personaggi[a.current].getTag());
		a.personaggi[a.current].performClick();
		// The wait is 200 ms before the first note, plus every gap except the one after the last
		// note, plus 1500 ms for the voice clip and the guide. For example, times of 300, 300 and
		// 600 give 200 + 600 + 1500 = 2300 ms.
		idle(200 + tune.times.stream().mapToInt(Integer::intValue).sum() - tune.times.get(tune.notes.length - 1) + 1500);
		return tune;
	}

	/** Plays each key that the guide lights until it is done. */
	static void playAlong(PianoActivity a) {
		// The cap of 100 stops a guide that never ends from looping forever; a null wbox means the
		// guide has finished.
		for (int i = 0; i < 100 && a.wbox != null; i++) {
			Note n = a.wbox.waitingNote;
			// The guide presses the key it waits for before it is played.
			assertTrue(key(a, n).isPressed);
			tap(a, n);
			// 150 ms is enough for the guide to light the next key, since a repeated note is lit
			// again after 100 ms.
			idle(150);
		}
		assertNull(a.wbox);
	}

	/** Clicks the view showing this text under root. */
	static void click(View root, String text) {
		// Every matching view in the subtree is clicked, and each must have a click listener for
		// performClick() to return true.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
			assertTrue(root.performClick());
		else if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				click(((ViewGroup) root).getChildAt(i), text);
	}

	static void back(PianoActivity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	static String kidLock(PianoActivity a, int left) {
		// The kid-lock toast puts the number of taps left between two strings.
		return a.getString(R.string.kidlock) + " " + left + " " + a.getString(R.string.kidlock2);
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
			// Only the first character shows its play picture; all the others are hidden.
			assertEquals(i == 0 ? R.drawable.sakura_play : R.drawable.hidden, drawable(a.personaggi[i]));
		}
		for (Note n : Note.values())
			assertEquals(n, key(a, n).note);
		assertTrue(a.strumento instanceof SoundPoolSakura);
		// Eight key samples are loaded at launch.
		assertEquals(8, ((SoundPoolStrumento) a.strumento).samples.size());
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// The activity asks for lasting audio focus.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(am).getLastAudioFocusRequest().durationHint);
	}

	@Test
	public void touchingKeysPlaysTheirNotesAndLiftingReleasesThem() {
		PianoActivity a = launch();
		PianoKey e = key(a, Note.e), g = key(a, Note.g);
		Bitmap drawn = Bitmap.createBitmap(e.getWidth(), e.getHeight(), Bitmap.Config.ARGB_8888);
		e.draw(new Canvas(drawn));
		int half = e.getWidth() / 2;
		// A point on the key's centre line, about half a width plus a sixth of a width above the
		// bottom, must be drawn in the key's colour.
		assertEquals(PianoKey.colors[Note.e.ordinal()], drawn.getPixel(half, e.getHeight() - half - half / 3));

		touch(a, MotionEvent.ACTION_DOWN, new Note[] {Note.e}, 0.9f);
		touch(a, MotionEvent.ACTION_POINTER_DOWN, new Note[] {Note.e, Note.g}, 0.9f, 0.2f);
		List<Playback> played = played(a);
		assertEquals(2, played.size());
		assertEquals(sample(a, Note.e), played.get(0).soundId);
		assertEquals(0.9f, played.get(0).leftVolume, 0.001f);
		assertEquals(sample(a, Note.g), played.get(1).soundId);
		// A 0.9 press plays at volume 0.9, but a 0.2 press plays at 0.7, so the volume is not
		// simply the pressure.
		assertEquals(0.7f, played.get(1).leftVolume, 0.001f);
		assertEquals(lit(Note.e), e.getColorFilter());
		assertEquals(lit(Note.g), g.getColorFilter());
		assertNull(key(a, Note.f).getColorFilter());

		touch(a, MotionEvent.ACTION_POINTER_UP, new Note[] {Note.e, Note.g}, 0.9f, 0.2f);
		// Lifting the second finger unlights only its own key.
		assertNull(g.getColorFilter());
		assertEquals(lit(Note.e), e.getColorFilter());
		touch(a, MotionEvent.ACTION_UP, new Note[] {Note.e}, 0.9f);
		assertNull(e.getColorFilter());
		// Lifting fingers plays nothing more.
		assertEquals(2, played.size());
	}

	@Test
	public void tappingALockedCharacterShowsDisabled() {
		PianoActivity a = launch();
		a.personaggi[1].performClick();
		assertEquals(a.getString(R.string.disabled), ShadowToast.getTextOfLatestToast());
		// A locked character shows a toast and does not become current.
		assertEquals(0, a.current);
	}

	@Test
	public void tappingAnotherCharacterSwitchesToItsInstrumentAndPreviewsC() {
		// With a value of 3, the characters at indexes 1 to 3 are unlocked.
		prefs().edit().putInt("enabledUpto", 3).commit();
		PianoActivity a = launch();
		assertEquals(R.drawable.martino, drawable(a.personaggi[1]));
		a.personaggi[1].performClick();
		assertEquals(1, a.current);
		assertNotNull(a.personaggi[1].getAnimation());
		assertEquals(R.drawable.martino_play, drawable(a.personaggi[1]));
		assertNull(a.personaggi[1].getColorFilter());
		assertEquals(R.drawable.sakura, drawable(a.personaggi[0]));
		// The character left behind gets back its plain picture, under a colour filter.
		assertNotNull(a.personaggi[0].getColorFilter());
		String[] instruments = {"bells", "piano", "sakura"};
		Class<?>[] kinds = {SoundPoolBells.class, SoundPoolPiano.class, SoundPoolSakura.class};
		// From martino (bells) the test moves to index 3 (piano) and then back to sakura. Each
		// switch plays C once on the new instrument's own pool, so its list holds one play.
		int[] next = {3, 0};
		for (int i = 0; i < instruments.length; i++) {
			assertEquals(instruments[i], a.strumento.getName());
			assertEquals(kinds[i], a.strumento.getClass());
			assertEquals(1, played(a).size());
			assertEquals(sample(a, Note.c), played(a).get(0).soundId);
			if (i < next.length)
				a.personaggi[next[i]].performClick();
		}
	}

	@Test
	public void tappingTheCurrentCharacterPlaysItsTuneThenTheVoiceAndTheGuide() {
		PianoActivity a = launch();
		Tunes.Tune tune = Tunes.get("sakura");
		a.personaggi[0].performClick();
		assertEquals(R.drawable.sakura_on, drawable(a.personaggi[0]));
		List<Playback> played = played(a);
		// The first note is due 200 ms after the tap; each later note then follows after the time
		// of the note before it.
		idle(200);
		for (int i = 0; i < tune.notes.length; i++) {
			assertEquals(i + 1, played.size());
			assertEquals(sample(a, tune.notes[i]), played.get(i).soundId);
			assertTrue(key(a, tune.notes[i]).isPressed);
			assertNotNull(a.personaggi[0].getAnimation());
			idle(tune.times.get(i));
		}
		// Once the tune is over, the character shows its listening picture; the voice clip comes
		// 800 ms later and the guide 100 ms after that, waiting on the tune's first note.
		assertEquals(R.drawable.sakura_listen, drawable(a.personaggi[0]));
		idle(800);
		assertEquals(voice(a, "oratueng.ogg"), played.get(played.size() - 1).soundId);
		assertNull(a.wbox);
		idle(100);
		assertEquals(tune.notes[0], a.wbox.waitingNote);
	}

	@Test
	public void aTapATouchOrLosingFocusCutsTheTuneShort() {
		for (int way = 0; way < 3; way++) {
			PianoActivity a = launch();
			a.personaggi[0].performClick();
			idle(200);
			if (way == 0)
				a.personaggi[0].performClick();
			else if (way == 1)
				tap(a, Note.d);
			else
				shadowOf((AudioManager) a.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest()
						.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
			// Each of the three ways ends the tune at once.
			assertNull(a.bbox);
			idle(3000);
			List<Playback> played = played(a);
			// The first note, the touched note, then the voice clip and the guide unless focus was lost.
			assertEquals(way == 2 ? 1 : way + 2, played.size());
			assertEquals(way == 2, a.wbox == null);
		}
	}

	@Test
	public void theVoiceClipFallsBackToEnglish() {
		Locale before = Locale.getDefault();
		// The Italian locale is set for this test and restored in finally, so other tests keep the
		// default.
		Locale.setDefault(Locale.ITALY);
		try {
			PianoActivity a = launch();
			a.personaggi[0].performClick();
			idle(200);
			a.personaggi[0].performClick();
			idle(1000);
			List<Playback> played = played(a);
			// The second play uses sample id 0, which the pool shadow answers with stream 0, and
			// the English clip is played next.
			assertEquals(0, played.get(1).soundId);
			assertEquals(voice(a, "oratueng.ogg"), played.get(2).soundId);
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void playingTheTuneBackUnlocksTheNextCharacter() {
		PianoActivity a = launch();
		Tunes.Tune tune = listen(a);
		PianoKey first = key(a, tune.notes[0]);
		// The first note to play pulses: it is lit at 500 ms and unlit again at 1000 ms.
		assertTrue(first.pulsing);
		idle(500);
		assertEquals(lit(tune.notes[0]), first.getColorFilter());
		idle(500);
		assertNull(first.getColorFilter());

		playAlong(a);
		List<Playback> played = played(a);
		assertEquals(voice(a, "applauso.ogg"), played.get(played.size() - 1).soundId);
		// Unlocking raises the progress both in memory and in the preferences.
		assertEquals(1, a.enabledUpto);
		assertEquals(1, prefs().getInt("enabledUpto", 0));
		assertTrue(((WrittenButton) a.personaggi[1]).enabled);
		assertEquals(R.drawable.martino, drawable(a.personaggi[1]));
		assertEquals(R.drawable.sakura_play, drawable(a.personaggi[0]));
	}

	@Test
	public void aRepeatedNoteIsReleasedAndLitAgain() {
		PianoActivity a = launch();
		listen(a);
		PianoKey a4 = key(a, Note.a);
		// The sakura tune starts A, A, B. After the first A the key is released while A is still
		// awaited, and 100 ms later it is lit again for the second A.
		tap(a, Note.a);
		assertFalse(a4.isPressed);
		assertEquals(Note.a, a.wbox.waitingNote);
		assertEquals(1, a.wbox.pos);
		idle(100);
		assertTrue(a4.isPressed);
		assertEquals(2, a.wbox.pos);
		tap(a, Note.a);
		assertEquals(Note.b, a.wbox.waitingNote);
		assertFalse(a4.isPressed);
	}

	@Test
	public void finishingTheLastCharacterShowsTheEndDialog() {
		prefs().edit().putInt("enabledUpto", 7).commit();
		PianoActivity a = launch();
		// The last character is index 7; finishing it keeps enabledUpto at 7 and shows the end
		// dialog.
		a.personaggi[7].performClick();
		listen(a);
		playAlong(a);
		assertEquals(7, a.enabledUpto);
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(end.isShowing());
		assertEquals(a.getString(R.string.end), shadowOf(end).getMessage().toString());
	}

	@Test
	public void progressIsClampedToTheLastCharacter() {
		prefs().edit().putInt("enabledUpto", 20).commit();
		// 20 stored in the preferences is cut down to 7.
		assertEquals(7, launch().enabledUpto);
		prefs().edit().clear().commit();
		Bundle saved = new Bundle();
		saved.putInt("enabledUpto", 20);
		// With the preferences emptied, the saved Bundle alone holds the progress, along with an
		// empty option list.
		saved.putStringArrayList("SelectedItems", new ArrayList<>());
		PianoActivity a = Robolectric.buildActivity(PianoActivity.class).setup(saved).get();
		assertEquals(7, a.enabledUpto);
		// The last character shows its unlocked picture, not the hidden one.
		assertEquals(R.drawable.vuoto, drawable(a.personaggi[7]));
	}

	@Test
	public void ludovicoOpensTheRegisterDialogAfterQuickTapsAndAWrongCodeKeepsItLocked() {
		prefs().edit().putInt("enabledUpto", 2).commit();
		PianoActivity a = launch();
		// Index 2 shows a locked picture even with enough progress, and its taps go to the kid
		// lock.
		assertEquals(R.drawable.ludovico_locked, drawable(a.personaggi[2]));
		for (String code : new String[] {"wrong", ""}) {
			// After the dialog the next countdown goes on from 2.
			for (int left = code.isEmpty() ? 2 : 3; left > 0; left--) {
				a.personaggi[2].performClick();
				assertEquals(kidLock(a, left), ShadowToast.getTextOfLatestToast());
			}
			// The tap after the countdown opens the register dialog.
			a.personaggi[2].performClick();
			Dialog register = ShadowDialog.getLatestDialog();
			assertTrue(register.isShowing());
			((EditText) register.findViewById(R.id.editText)).setText(code);
			click(register.getWindow().getDecorView(), "OK");
			assertFalse(register.isShowing());
			// Both a wrong code and an empty code leave the app unregistered and the current
			// character unchanged.
			assertFalse(a.isRegistered);
			assertEquals(0, a.current);
			assertEquals(R.drawable.ludovico_locked, drawable(a.personaggi[2]));
		}
		assertFalse(prefs().getBoolean("isRegistered", false));

		// The countdown goes on from 2, so two taps show its toasts and the third opens the
		// dialog.
		for (int i = 0; i < 3; i++)
			a.personaggi[2].performClick();
		View register = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(register, "Register online");
		// The register link opens a web page with ACTION_VIEW.
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("http://toyshop.example/register", page.getDataString());
		click(register, "Ask for a code");
		// Asking for a code opens a chooser that wraps a mailto intent.
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertEquals("mailto:info@toyshop.example", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
		click(register, "Close");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theKidLockCountdownStartsAgainAfterSixSeconds() {
		prefs().edit().putInt("enabledUpto", 2).commit();
		PianoActivity a = launch();
		a.personaggi[2].performClick();
		a.personaggi[2].performClick();
		assertEquals(kidLock(a, 2), ShadowToast.getTextOfLatestToast());
		// Moving the time of the previous tap 6000 ms back acts like a six-second pause without
		// waiting, so the next tap starts the count again at 3.
		a.previousReg -= 6000;
		a.personaggi[2].performClick();
		assertEquals(kidLock(a, 3), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsTheVersionAndOpensThePageAndTheTestOptions() {
		PianoActivity a = launch();
		click(a.getWindow().getDecorView(), "About");
		// The dialog is reached through About's static field.
		Dialog about = About.mDialog;
		assertTrue(about.isShowing());
		assertEquals("v.1.3", ((TextView) about.findViewById(R.id.textView)).getText().toString());
		View box = about.getWindow().getDecorView();
		click(box, "Social page");
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://social.example/toyshop", page.getDataString());
		click(box, "Test options");
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(options.isShowing());
		// The options list has three items.
		assertEquals(3, options.getListView().getCount());
		click(box, "Close");
		assertFalse(about.isShowing());
	}

	static void chooseOptions(PianoActivity a, int... items) {
		click(a.getWindow().getDecorView(), "About");
		click(About.mDialog.getWindow().getDecorView(), "Test options");
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		// Lets posted work run before the items are clicked.
		idle(100);
		for (int item : items)
			shadowOf(options).clickOnItem(item);
		// The chosen items are saved only when the positive button is pressed.
		options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	@Test
	public void allOnUnlocksEveryCharacterNowAfterARestartAndOnRecreation() {
		ActivityController<PianoActivity> controller = Robolectric.buildActivity(PianoActivity.class).setup();
		PianoActivity a = controller.get();
		chooseOptions(a, 2);
		// Item 2 stores the key "3-allon" with itself as its value; item 0, "1-play note", stays
		// unset.
		assertEquals("3-allon", prefs().getString("3-allon", null));
		assertNull(prefs().getString("1-play note", null));
		assertEquals(7, a.enabledUpto);
		for (int i = 1; i < NAMES.length; i++)
			assertTrue(((WrittenButton) a.personaggi[i]).enabled);
		assertEquals(R.drawable.vuoto, drawable(a.personaggi[3]));
		// The stored progress stays at 0, so the recreated and relaunched activities below reach 7
		// from the saved option, not from saved progress.
		assertEquals(0, prefs().getInt("enabledUpto", 0));
		assertEquals(7, controller.recreate().get().enabledUpto);
		assertEquals(7, launch().enabledUpto);
	}

	@Test
	public void uncheckedOptionsLeaveThePreferences() {
		PianoActivity a = launch();
		chooseOptions(a, 0, 1);
		// Clicking item 0 a second time unchecks it, so only "2-verbose" is left in the
		// preferences and in a new activity's list.
		chooseOptions(a, 0);
		assertNull(prefs().getString("1-play note", null));
		assertEquals("2-verbose", prefs().getString("2-verbose", null));
		assertEquals(Arrays.asList("2-verbose"), launch().mSelectedItems);
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		PianoActivity a = launch();
		back(a);
		assertEquals(a.getString(R.string.twice), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// The second press comes within the window, so the activity finishes.
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void aBackAfterTwoSecondsOnlyWarnsAgain() {
		PianoActivity a = launch();
		back(a);
		// 2.1 s of real time passes, beyond the two-second window, so the second press only shows
		// the warning again.
		sleep(2100);
		back(a);
		assertFalse(a.isFinishing());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void stoppingFreesTheInstrumentAndResumingLoadsItAgainByName() {
		prefs().edit().putInt("enabledUpto", 1).commit();
		ActivityController<PianoActivity> controller = Robolectric.buildActivity(PianoActivity.class).setup();
		PianoActivity a = controller.get();
		a.personaggi[1].performClick();
		// The first tap switches to character 1's bells and the second starts its tune.
		a.personaggi[1].performClick();
		Strumento bells = a.strumento;
		controller.pause().stop();
		// Stopping the activity frees the old instrument, drops the tune and marks the keys as not
		// loaded.
		assertTrue(bells.isClear());
		assertNull(a.bbox);
		assertFalse(key(a, Note.c).loaded);
		controller.restart().resume();
		assertNotSame(bells, a.strumento);
		assertEquals(SoundPoolBells.class, a.strumento.getClass());
		assertFalse(a.strumento.isClear());
		idle(5000);
		// The new pool has played nothing after 5 s: resuming neither repeats the C preview nor
		// restarts the tune or its guide.
		assertTrue(played(a).isEmpty());
		assertNull(a.wbox);
		a.strumento.clearMemory();
		a.strumento.loadSamples();
		// After a clear and a reload the instrument can still play, getting a non-zero stream.
		assertNotEquals(0, a.strumento.play(Note.c, false, 1f));
	}

	@Test
	public void recreationRestoresProgressAndOptionsFromSavedState() {
		prefs().edit().putInt("enabledUpto", 2).putString("2-verbose", "2-verbose").commit();
		ActivityController<PianoActivity> controller = Robolectric.buildActivity(PianoActivity.class).setup();
		// The preferences are emptied before recreation, so every value checked below must come
		// from the saved instance state.
		prefs().edit().clear().commit();
		PianoActivity a = controller.recreate().get();
		assertEquals(2, a.enabledUpto);
		assertEquals(Arrays.asList("2-verbose"), a.mSelectedItems);
		assertFalse(a.isRegistered);
		assertEquals(R.drawable.ludovico_locked, drawable(a.personaggi[2]));
		// With progress at 2, index 3 is still hidden.
		assertEquals(R.drawable.hidden, drawable(a.personaggi[3]));
	}
}
