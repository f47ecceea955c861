/*
 * A key button that shows its note by color: press tints the image with the note's color, release
 * clears it, and pleasePress also starts a blink in which the key reposts itself on its Handler
 * every 500 ms. setNote must come first, since each of these indexes colors by the note's ordinal.
 */
package it.calvinex.toys.piano;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class PianoKey extends ImageButton implements Runnable {
	
	Note note;
	boolean isPressed =false,pulsing=false,pulseOn=false;
	boolean loaded = false;	
	private Paint p = new Paint();
	/**
	 * Indexed by note ordinal, which must stay below 8.
	 */
	static int[] colors = new int[]{0xFFFF3232,0xFFFE6A24,0xFFFFE505,0xFF41E156,0xFF5DF3FF,0xFF3F57FF,0xFFAA4DFE,0xFFFF3232};
	int width,height;
	Handler pulseHandler = new Handler();
	public void press(){
		isPressed = true;
		pulsing=false;
		setColorFilter(colors[note.ordinal()],PorterDuff.Mode.DARKEN);
		this.invalidate();
	}
	public void pleasePress(){
		isPressed = true;
		press();	
		// Blinks after the press until press() or a stop tap clears pulsing.
		pulsing = true;
		pulseHandler.post(this);
	}
	@Override
	public void run() {
		if(! pulsing){
			pulseHandler.removeCallbacks(this);			
		}else{
			// pulseOn flips on each tick, and from false the first tick clears the tint, so the
			// key goes dark before it lights again.
			if(pulseOn)
				setColorFilter(colors[note.ordinal()],PorterDuff.Mode.DARKEN);
			else
				clearColorFilter();	
			pulseOn = ! pulseOn;
			this.invalidate();
			if(pulsing && pulseHandler != null){
				pulseHandler.postDelayed(this,500);
			}
		}		
	}
	public void release(){
		isPressed = false;
		clearColorFilter();
		this.invalidate();
	}
	public PianoKey (Context context) {
		super(context);		 
	}

	public PianoKey (Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PianoKey ( Context context, AttributeSet attrs, int defStyle) {
		super( context, attrs,defStyle);
	}	

	public PianoKey setNote(Note note){
		this.note = note;		
		p = new Paint (Paint.ANTI_ALIAS_FLAG);
		p.setColor(colors[this.note.ordinal()]);
		p.setStyle(Paint.Style.FILL);	
		return this;
	}	
	
	@Override 
    protected void onSizeChanged(int w,int h, int oldw, int oldh){
		width = w;height = h;
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		// loaded marker: a dot near the bottom of the key
		if(! isPressed && loaded ){
			// For width 90: half is 45 and brd is 15, giving a dot of radius 30 centred 60 above
			// the bottom edge.
			int half = width/2;
			int brd = half / 3;
			canvas.drawCircle(half, height - half - brd, half - brd, p);
		}
	}
	
	
}
