/*
 * Runs a toy piano screen in which eight character buttons either switch the instrument
 * (Strumento) or start and stop an automatic tune (Boombox), while eight PianoKey views are played
 * through multi-touch hit-testing in onTouchEvent. The unlock level (enabledUpto), the
 * registration flag and the chosen test options are read from the activity's private preferences
 * in onCreate, kept in the saved-instance bundle across recreation, and drawn onto the character
 * buttons by enableThose. The fields current and prev index personaggi and track the highlighted
 * character. Per-note arrays indexed by Note ordinal carry sound state between touch events, so a
 * note starts once on press and stops on release. Audio focus is requested in onCreate and
 * abandoned in onDestroy, and losing it stops the tune.
 */
package it.calvinex.toys.piano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PianoActivity extends Activity
{

	/**
	 * Time of the last back press, compared by onBackPressed against a 2000 ms window.
	 */
	private long previous;
	/**
	 * Time of the last tap on the locked character, compared by klregister against a 6000 ms
	 * window.
	 */
	long previousReg;
	Boombox bbox;
	Waitbox wbox;
	/**
	 * Each label is stored as both key and value in preferences and as an entry of mSelectedItems;
	 * the entry at index 2 unlocks every character wherever the options are loaded or changed.
	 */
	final String[] options={ "1-play note", "2-verbose", "3-allon" };
	/**
	 * Compared, case-insensitively and after trimming the input, with the text typed in the
	 * register dialog by validateCode.
	 */
	final String k1=new String("fun");
	public static String locale;
	Strumento strumento=null;
	/**
	 * Which keys were held at the previous processed touch event, indexed by Note ordinal;
	 * onTouchEvent replaces it with a fresh array each time.
	 */
	boolean wasPlaying[] = new boolean[Note.values().length];
	/**
	 * Stream id returned by strumento.play for each note, later handed to stop or stopIn.
	 */
	int streamids[]      = new int[Note.values().length];
	ArrayList<String> mSelectedItems = new ArrayList<String>();
	boolean isRegistered=false;
	/**
	 * Highest personaggi index that setto accepts; every load path clamps it to
	 * personaggi.length-1, which is 7.
	 */
	int enabledUpto=0;
	int prev=0;
	int current=0;
	Toast toast;
	Strumento.Type  type=Strumento.Type.SoundPool;
	int nreg=0;
	boolean rockLeft=false;
	/**
	 * Static so that onDestroy can dismiss it and null it out.
	 */
	static Dialog rDialog;
	AudioManager.OnAudioFocusChangeListener afChangeListener;
	static final int IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

 	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Stored under the same keys used in preferences, so both sources restore the same fields.
		outState.putInt("enabledUpto", enabledUpto);
		outState.putBoolean("isRegistered", isRegistered);
		outState.putStringArrayList("SelectedItems", mSelectedItems);
		super.onSaveInstanceState(outState);
	}

 	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
 	{
 		super.onRestoreInstanceState(savedInstanceState);
 		// The bundle value is clamped like the preference value because enableThose indexes
 		// personaggi with it.
 		enabledUpto=savedInstanceState.getInt("enabledUpto");
 		if(enabledUpto>=personaggi.length)
 			enabledUpto=personaggi.length-1;
 		isRegistered=savedInstanceState.getBoolean("isRegistered", false);
		// The bundle list replaces the one built from preferences in onCreate.
		mSelectedItems = savedInstanceState.getStringArrayList("SelectedItems");
 		if(mSelectedItems.contains(options[2]))
 			enabledUpto = personaggi.length-1;
 		enableThose(false);
 	}
 		
 	public void enableThose(boolean rotat)
 	{
 		// The first loop touches personaggi[i+1] for i below enabledUpto, so index 0 is never
 		// changed here; with enabledUpto=2, buttons 1 and 2 get their enabled image.
 		if(enabledUpto>=personaggi.length)
 			enabledUpto=personaggi.length-1;
 		int i;
 		for (i = 0; i < enabledUpto; i++)
 		{
			ImageButton bottone=personaggi[i+1];
			bottone.setImageDrawable(getDrawableFor(i+1,true,false));
			if(bottone instanceof WrittenButton)
				((WrittenButton) bottone).enabled=true;
			if(rotat)
			{
				Animation rota = AnimationUtils.loadAnimation(this, R.anim.rotation);
				bottone.startAnimation(rota);
			}
		}
		// After unlocking, only the current character shows its play image without a filter; every
		// other non-null button gets a translucent gray overlay (alpha 0x70) drawn with SRC_ATOP.
		for (i = 0;i<personaggi.length; i++)
		{
			ImageButton button = personaggi[i];
			if(i==current)
			{
				personaggi[current].setImageDrawable(getDrawableFor(current,true,true));
				personaggi[current].clearColorFilter();
			}
			else if(button!=null)
				button.setColorFilter(0x70AAAAAA, PorterDuff.Mode.SRC_ATOP);
 		}
	}
 	
 	public void enableOne(int one)
 	{
		// Same as one step of enableThose's first loop, except that the rotation always plays.
		ImageButton bottone=personaggi[one];
		bottone.setImageDrawable(getDrawableFor(one,true,false));
		if(bottone instanceof WrittenButton)
			((WrittenButton) bottone).enabled=true;
		Animation rota = AnimationUtils.loadAnimation(this, R.anim.rotation);
		bottone.startAnimation(rota);
 	}
 	
 	public void listenOne(int one)
 	{
		ImageButton bottone=personaggi[one];
		// Shows the listen image, which is the one getDrawableFor returns for enabled=false,
		// play=true.
		bottone.setImageDrawable(getDrawableFor(one,false,true));
 	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		((AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(afChangeListener);
		// Dialogs and their static references are cleared here, so neither reaches a later
		// activity instance.
		hideRegister(null);
		rDialog = null;
		hideAbout(null);
		About.mDialog = null;
	}

	private Intent getExplicitIapIntent() 
	{
		// Returns null unless exactly one service answers the implicit bind action; otherwise the
		// result is an explicit intent aimed at that component.
		Intent iapIntent = null;

		PackageManager pm = getApplicationContext().getPackageManager();
		Intent implicitIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");

		//Query for services that can handle this implicit intent
		List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitIntent, 0);

		if (resolveInfos != null && resolveInfos.size() == 1) 
		{
			//If we receive more than one we don't know which to choose
			ResolveInfo serviceInfo = resolveInfos.get(0);
			String packageName = serviceInfo.serviceInfo.packageName;
			String className = serviceInfo.serviceInfo.name;
			ComponentName component = new ComponentName(packageName, className);
			//Create the explicit intent passing the found component
			iapIntent = new Intent();
			iapIntent.setComponent(component);
		}

		return iapIntent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or requesting the window feature fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fullscreen2);

		// Preferences give the starting state; onRestoreInstanceState may overwrite it after a
		// recreation.
		enabledUpto=getPreferences(MODE_PRIVATE).getInt("enabledUpto", 0);
		if(enabledUpto>=personaggi.length)
			enabledUpto=personaggi.length-1;
		isRegistered=getPreferences(MODE_PRIVATE).getBoolean("isRegistered", false);
		for (String option : options)
		{
			// An option counts as selected when a value is stored under its label, as written by
			// testOptionsChaged.
			String p=getPreferences(MODE_PRIVATE).getString(option, null);
			if(p!=null)
				mSelectedItems.add(p);
		}
		// The "3-allon" test option also unlocks every character after a restart.
		if(mSelectedItems.contains(options[2]))
			enabledUpto=personaggi.length-1;

		// Buttons must be looked up before enableThose runs below, because it draws into these
		// slots.
		personaggi[0]=getButtonById(R.id.sakura);
		personaggi[1]=getButtonById(R.id.martino);
		personaggi[2]=getButtonById(R.id.ludvico);
		personaggi[3]=getButtonById(R.id.stellina);
		personaggi[4]=getButtonById(R.id.hama);
		personaggi[5]=getButtonById(R.id.wheels);
		personaggi[6]=getButtonById(R.id.mcdonald);
		personaggi[7]=getButtonById(R.id.casa);
		
		// Keys are stored at their Note's ordinal, which onTouchEvent, playNote and playNoteNr use
		// to find the key for a note.
		buttons[Note.c.ordinal()]      =getPianoKeyById(R.id.C_low).setNote(Note.c);
		buttons[Note.d.ordinal()]      =getPianoKeyById(R.id.D).setNote(Note.d);
		buttons[Note.e.ordinal()]      =getPianoKeyById(R.id.E).setNote(Note.e);
		buttons[Note.f.ordinal()]      =getPianoKeyById(R.id.F).setNote(Note.f);
		buttons[Note.g.ordinal()]      =getPianoKeyById(R.id.G).setNote(Note.g);
		buttons[Note.a.ordinal()]      =getPianoKeyById(R.id.A).setNote(Note.a);
		buttons[Note.b.ordinal()]      =getPianoKeyById(R.id.B).setNote(Note.b);
		buttons[Note.c_high.ordinal()] =getPianoKeyById(R.id.C_high).setNote(Note.c_high);
	
		
        locale = Locale.getDefault().getISO3Language();
		
        // On a new instance strumento is null, so the instrument named here is loaded first.
        if (strumento == null || strumento.isClear() )
		{
			strumento=Strumento.getStrumento("sakura",this, type);
		}
		final AudioManager am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		// A transient or a permanent focus loss both stop the tune; only a permanent loss also
		// gives up the focus request.
		afChangeListener = new AudioManager.OnAudioFocusChangeListener()
		{
			@Override
			public void onAudioFocusChange(int focusChange)
			{
				if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
				{
					// Pause playback
					if(bbox!=null)
						bbox.stopns();
				}
				else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
				{
					am.abandonAudioFocus(this);
					// Stop playback
					if(bbox!=null)
						bbox.stopns();
				}
			}
		};
		am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		enableThose(false);
        // The second call replaces the low-profile flag with the full immersive set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
	}
	
	public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB && hasFocus)
        {
            // Re-applies the immersive flags whenever the window regains focus, because the system
            // can show its bars again while focus is elsewhere.
            getWindow().getDecorView().setSystemUiVisibility(IMMERSIVE_FLAGS);
        }
    }

	@Override
	protected void onStop()
	{
		super.onStop();
		// Stops the tune and frees the instrument's memory; onResume reloads it when isClear
		// reports it emptied.
		if(bbox!=null)
			bbox.stopns();
		strumento.clearMemory();
	}
	

	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (strumento == null || strumento.isClear() )
		{
			// Reloads the same instrument by name after onStop cleared it.
			strumento=Strumento.getStrumento(strumento.getName(), this, type);
		}
	}

	protected Drawable getDrawableFor(int i, boolean enabled, boolean play)
	{
		// For indexes 0 to 2 the (enabled, play) pair chooses one of four images; with
		// enabled=true and play=false, index 2 shows its locked image until isRegistered is set.
		if(enabled && ! play)
		{
			if(i==0) return getResources().getDrawable(R.drawable.sakura);
			if(i==1) return getResources().getDrawable(R.drawable.martino);
			if(i==2) return isRegistered?      getResources().getDrawable(R.drawable.ludovicovan) :
												getResources().getDrawable(R.drawable.ludovico_locked);
		}
		if(enabled && play)
		{
			if(i==0) return getResources().getDrawable(R.drawable.sakura_play);
			if(i==1) return getResources().getDrawable(R.drawable.martino_play);
			if(i==2) return getResources().getDrawable(R.drawable.ludovico_play);
		}
		if(!enabled && !play)
		{
			if(i==0) return getResources().getDrawable(R.drawable.sakura_on);
			if(i==1) return getResources().getDrawable(R.drawable.martino_on);
			if(i==2) return getResources().getDrawable(R.drawable.ludovicovan_on);
		}
		if(!enabled && play)
		{
			if(i==0) return getResources().getDrawable(R.drawable.sakura_listen);
			if(i==1) return getResources().getDrawable(R.drawable.martino_listen);
			if(i==2) return getResources().getDrawable(R.drawable.ludovico_listen);
		}

		// Indexes 3 to 7 match none of the branches above and all get the vuoto drawable; any
		// other index gets hidden.
		if(i>2)
		{
			if(i==3) return getResources().getDrawable(R.drawable.vuoto);
			if(i==4) return getResources().getDrawable(R.drawable.vuoto);
			if(i==5) return getResources().getDrawable(R.drawable.vuoto);
			if(i==6) return getResources().getDrawable(R.drawable.vuoto);
			if(i==7) return getResources().getDrawable(R.drawable.vuoto);
		}
		return getResources().getDrawable(R.drawable.hidden);
	}
	@Override
	public void onBackPressed()
	{
		// The first press shows a toast and the second within 2000 ms exits; since previous is
		// updated every time, presses at 0 and 2500 ms both toast, and a third at 3000 ms exits.
		long now=System.currentTimeMillis();
		if(now-previous<2000)
			super.onBackPressed();
		else
			showBackDialog();
		previous=now;
	}
	public void updateButton()
	{
		// Turning prev off before turning current on means that when both are equal, the character
		// ends up highlighted.
		setOnOff(prev,false);
		setOnOff(current,true);
	}

	private void setOnOff(int index, boolean state)
	{
		personaggi[index].setImageDrawable(getDrawableFor(index,true,state));
		if(!state)
			personaggi[index].setColorFilter(0x70AAAAAA, PorterDuff.Mode.SRC_ATOP);
		else
			personaggi[index].clearColorFilter();
	}
	public void displayTestOptions(View view)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
		// Boxes start from mSelectedItems; each toggle changes that list at once, and the OK
		// button then saves it and redraws the characters.
		boolean optionsChecked[]=new boolean[options.length];
		for (int i = 0; i < optionsChecked.length; i++)
		{
			optionsChecked[i]=mSelectedItems.contains(options[i]);
		}
		builder.setTitle("Select test options")
		.setMultiChoiceItems(options, optionsChecked, new DialogInterface.OnMultiChoiceClickListener()
		{ @Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked)
												{
			if (isChecked)
			{
				mSelectedItems.add(options[which]);
			}
			else if (mSelectedItems.contains(options[which]))
			{
				// Else, if the item is already in the array, remove it
				mSelectedItems.remove(options[which]);
			}
												}})
												// Set the action buttons
												.setPositiveButton("OK", new DialogInterface.OnClickListener()
												{
			public void onClick(DialogInterface dialog, int id)
			{
				testOptionsChaged();
				if(mSelectedItems.contains(options[2]))
					enabledUpto=personaggi.length-1;
				enableThose(false);
		}
		})
			;
		builder.show();
	}
	public void testOptionsChaged()
	{
		// Every option key is removed first so that deselected options disappear, and then each
		// selected label is written as both key and value; commit writes synchronously.
		SharedPreferences.Editor     sharedPref = getPreferences(MODE_PRIVATE).edit();
		for (String option : options)
			sharedPref.remove(option);

		for (String s : mSelectedItems)
		{
			sharedPref.putString(s, s);
		}
		sharedPref.commit();

	}

	/**
	 * The eight character buttons, filled in onCreate; setto finds a tapped view's index by
	 * identity in this array.
	 */
	ImageButton[] personaggi=new ImageButton[8];
	public void setto(View view)
	{
		String tags=(String)view.getTag();
		// The button's tag names both the tune and the instrument it uses.
		final Tunes.Tune tune     =Tunes.get(tags);
		
		ImageButton perso=(ImageButton)view;
		int i=0;
		for (; i < personaggi.length; i++)
		{
			if(perso==personaggi[i])
				break;
		}
		// A view not found in the array leaves i at 8, which is above the highest possible
		// enabledUpto, so it is also refused.
		if(i>enabledUpto)
		{
			Toast.makeText(this, R.string.disabled, Toast.LENGTH_SHORT ).show();
		}
		else if(tags.equalsIgnoreCase("ludvico") && !isRegistered)
		{
			// The character with this tag needs registration; until then taps go to the kid-lock
			// counter.
			klregister(view);
		}
		else
		{
			// unset old 
			unsetRotation();
			prev=current;
			current=i;
			// Tapping the already selected character toggles the tune: with no bbox, a Boombox is
			// posted to tik after 200 ms; otherwise the running one is stopped with 1000.
			if(prev==current)
			{
				// this is the stop button !
				personaggi[current].setImageDrawable(getDrawableFor(current,false,false));
				
				// Releases every key and clears its pulsing flag before the tune starts or stops.
				for (Note n : Note.values())
				{
					PianoKey key = buttons[n.ordinal()];
					key.release();
					key.pulsing=false;
				}

				if(bbox==null)
				{
					bbox     =new Boombox(this, tune, 0, 0);
					tik.postDelayed(bbox, 200);
				}
				else
					bbox.stop(1000);
			}
			else
			{
				Animation rota = AnimationUtils.loadAnimation(this, R.anim.rotation);
				perso.startAnimation(rota);
				// Leaving a character drops any guided sequence in wbox.
				wbox=null;
				setStrumento(tune.strumento);
			}
		}
		
		
	}

	private PianoKey getPianoKeyById(int id)
	{
		return (PianoKey)findViewById(id);
	}
    private ImageButton getButtonById(int id)
    {
        return (ImageButton)findViewById(id);
    }

    /**
     * Created while the activity is constructed on the main thread, so the Runnables it runs
     * execute there.
     */
    public  Handler tik=new Handler();

	public void setStrumento(String stru)
	{
		// Moves the highlight, stops the tune and releases all keys; the instrument is reloaded
		// only when the name differs, and the new one then plays Note.c for 550.
		updateButton();
		if(bbox!=null)
			bbox.stopns();
		for (Note n : Note.values())
		{
			PianoKey key = buttons[n.ordinal()];
			key.release();
		}
		if (! strumento.is(stru))
		{
			strumento.clearMemory();
			strumento=Strumento.getStrumento(stru, this, type);
			playNoteNr(Note.c,550);

		}
	}

	public void hideAbout(View v)
	{
		if (About.mDialog != null)
		{
			About.mDialog.hide();
			About.mDialog.dismiss();
		}
	}
	
	public void displayAbout(View v)
	{
		About.show(this, isRegistered);
	}
	public void displayRegister(View v)
	{
		// Kept in the static field so that validateCode and hideRegister can reach it.
		rDialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		rDialog.setTitle(null);
		rDialog.setCancelable(true);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.register, null);
		rDialog.setContentView(layout);

		rDialog.show();
	}

	public void hideRegister(View v)
	{
		if (rDialog != null)
		{
			rDialog.hide();
			rDialog.dismiss();
		}
	}
	
	public void validateCode(View v)
	{
		// Any input closes the dialog; only a match sets isRegistered, saves it and redraws index
		// 2 with its unlocked image.
		EditText et=(EditText) rDialog.findViewById(R.id.editText);
		String k2=et.getText().toString();
		if(k2.trim().equalsIgnoreCase(k1))
		{
			isRegistered=true;
			Log.e("Registered","OK");
			SharedPreferences.Editor     sharedPref = getPreferences(MODE_PRIVATE).edit();
			sharedPref.putBoolean("isRegistered", isRegistered);
			sharedPref.commit();
			personaggi[2].setImageDrawable(getDrawableFor(2,true,false));
		}
		if(rDialog!=null)
		{
			rDialog.hide();
			rDialog.dismiss();
		}
	}
	public void openBrowser(View v)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/toyshop"));
		startActivity(browserIntent);
	}
	public void openEmail(View v)
	{
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://toyshop.example/register"));
		startActivity(browserIntent);
	}

	public void sendEmail(View v)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String emailAddress="info@toyshop.example";
		// The mailto data sets the address, the extras fill subject and body, and the chooser lets
		// the user pick the app.
		intent.setData(Uri.parse("mailto:" + emailAddress));
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddress);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Register");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "Please send me updates on your products and send me the registration code for the piano application.");
		startActivity(Intent.createChooser(intent, "Send Email"));

	}


	// Kid lock: the register dialog opens only after repeated taps, each within 6 seconds of the previous one
	public void klregister(View v)
	{
		// Starting from a long gap, four taps each within 6000 ms of the last give nreg 0, 1, 2,
		// 3; the first three show 3, 2 and 1 remaining, and the fourth opens the dialog and resets
		// the count.
		long now=System.currentTimeMillis();
		if(now-previousReg<6000)
		{
			nreg++;
		}
		else
		{
		    nreg=0;
		}
		if(nreg==3)
		{
			displayRegister(v);
		    nreg=0;
		}
		else
		{
			showKidLockDialog(3-nreg);
		}
		previousReg=now;
	}

	public  boolean onTouchEvent(MotionEvent event)
	{
		// Fresh arrays on every call hold this event's key state; a key that no pointer touches
		// stays false and at zero pressure.
		float pressures[] =new float[Note.values().length];
		boolean playing[]=new boolean[Note.values().length];
		boolean processed=false;
		final int action=event.getActionMasked();
		final int index=event.getActionIndex();

		// Other actions, such as cancel, are left unprocessed and return false.
		if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN) || (action == MotionEvent.ACTION_UP) || (action ==  MotionEvent.ACTION_POINTER_UP) || (action == MotionEvent.ACTION_MOVE)  )
		{
			for (int touchIndex = 0; touchIndex < event.getPointerCount(); touchIndex++)
			{
				int x= (int) event.getX(touchIndex);
				int y= (int) event.getY(touchIndex);
				for (Note n : Note.values() )
				{
					int[] location = new int[2];
					ImageButton button=buttons[n.ordinal()];
					button.getLocationOnScreen(location);

					int buttonX = location[0];
					int buttonY = location[1];
					Rect rect = new Rect(buttonX, buttonY ,buttonX + button.getWidth() , buttonY + button.getHeight() );
					if (rect.contains(x, y))
					{
						// During UP or POINTER_UP the lifting pointer is skipped, so its key
						// counts as released while other pointers keep theirs.
						if( ! ( (touchIndex==event.getActionIndex()) && ((action==MotionEvent.ACTION_UP) || (action ==  MotionEvent.ACTION_POINTER_UP) ) ) )
							playing[n.ordinal()]=true;
						// Pressure is taken only from the pointer going down, or from all pointers
						// on MOVE; play clamps it to at least 0.7, so a 0.4 press plays at 0.7.
						if( ((action==MotionEvent.ACTION_DOWN) || (action ==  MotionEvent.ACTION_POINTER_DOWN) ) && event.getActionIndex()==touchIndex ||  action==MotionEvent.ACTION_MOVE)
							pressures[n.ordinal()]=event.getPressure(touchIndex);
					}
				}

			}
			for (Note n : Note.values())
			{
				int stopid=streamids[n.ordinal()];
				// Edge detection against wasPlaying starts a note only on a new press and stops it
				// only on release, using the stream id saved at press time.
				if(( playing[n.ordinal()] ) && (! wasPlaying[n.ordinal()] ) )
					streamids[n.ordinal()]=strumento.play(n,false, Math.max(0.7f, pressures[n.ordinal()]) );
				else if ((wasPlaying[n.ordinal()] ) && (! playing[n.ordinal()]))
				{
					strumento.stop(stopid);
					// Releasing the note that wbox waits for advances the sequence, and the
					// sequence is dropped once next() returns false.
					if(wbox!=null && wbox.waitingNote !=null   )
					{
						if(n.equals(wbox.waitingNote))
						{
							if(wbox.next()==false)
								wbox=null;
						}
					}
				}	    			
				PianoKey key=buttons[n.ordinal()];
				if(playing[n.ordinal()] )
					key.press();
				else
				{
					// During a guided sequence, the key being waited for is not released, so it
					// keeps its pressed look.
					if(wbox !=null && wbox.waitingNote != null   )
					{
						if( ! wbox.waitingNote.equals(n))
							key.release();
					}
					else if(wbox==null)
						key.release();
				}

			}
			// Any handled touch stops a running tune with 700.
			if(bbox!=null)
				bbox.stop(700);

			wasPlaying   =playing;
			processed=true;
		}
		return processed;
	}
	
	public void unsetRotation()
	{
		// Plays the reverse rotation on the character that is about to lose the selection.
		ImageButton button=personaggi[current];
		if(button!=null)
		{
			Animation rota = AnimationUtils.loadAnimation(this, R.anim.rotatebk);
			button.startAnimation(rota);
		}
	}

	
	/**
	 * Each played note flips rockLeft, so the character rocks left and right in turn.
	 */
	public void playNote(Note n, int time)
	{
		// When touch already holds this note, no new stream starts, and the held stream id is the
		// one scheduled to stop.
		int stopid=streamids[n.ordinal()];
		if( ! wasPlaying[n.ordinal()]  )
			stopid=streamids[n.ordinal()]=strumento.play(n,false,1);

		ImageButton button=personaggi[current];
		if(button!=null)
		{
			Animation rota;
			if(rockLeft)
				rota = AnimationUtils.loadAnimation(this, R.anim.rotatel);
			else
				rota = AnimationUtils.loadAnimation(this, R.anim.rotater);
			rockLeft=!rockLeft;
			button.startAnimation(rota);
		}
	

		// The key shows pressed now, and the Runnable given to stopIn releases it when the note
		// stops after time.
		final PianoKey key=buttons[n.ordinal()];
		key.press();
		strumento.stopIn(stopid,time,  new Runnable() {public void run(){ key.release(); }} );
	}

	public void playNoteNr(Note n, int time)
	{
		int stopid=streamids[n.ordinal()];
		if( ! wasPlaying[n.ordinal()]  )
			stopid=streamids[n.ordinal()]=strumento.play(n,false,1);
	
		// Same timing as playNote but with no animation and an empty Runnable, so no key changes
		// state.
		strumento.stopIn(stopid,time,  new Runnable() {public void run(){  }} );
	}

	public void showEndDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.end);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	public void showBackDialog()
	{
		Context context = getApplicationContext();
		CharSequence text = getString(R.string.twice);
		int duration = Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
	}
	
	public void showKidLockDialog(int n)
	{
		Context context = getApplicationContext();
		String text = getString(R.string.kidlock) +" " ;
		String text2= " "+ getString(R.string.kidlock2) ;
		int duration = Toast.LENGTH_SHORT;
		// Cancelling the earlier toast keeps a fast series of taps from queueing messages; n=2
		// shows kidlock, then 2, then kidlock2.
		if(toast !=null)
			toast.cancel();
		toast = Toast.makeText(context, text+n+text2, duration);
		toast.show();
		
	}
	/**
	 * Indexed by Note ordinal and filled in onCreate; onTouchEvent reads an entry for each Note
	 * value.
	 */
	PianoKey[] buttons = new PianoKey[Note.values().length];
}
