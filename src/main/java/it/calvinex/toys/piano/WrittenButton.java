package it.calvinex.toys.piano;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A character button; enabled is set once its character is unlocked.
 */
public class WrittenButton extends ImageButton {

	boolean enabled = false;

	public WrittenButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
