/*
 * Compound view for a note icon. After inflation it binds its image, snippet text and reminder
 * indicator children and prepares two fades. startEntryAnimation fades the view toward half
 * opacity and then drops its background. Background resources set through setBackgroundResource
 * are sent to the snippet text, not to the layout.
 */
package com.prineno.stickies;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NoteIconView extends RelativeLayout {
	ImageView mIcon;
	TextView mTinySnippet;
	View mReminderIndicator;
	/**
	 * Fades in from fully transparent over one second and sets the view visible when it ends.
	 */
	AlphaAnimation mAlphaAnim = new AlphaAnimation(0.0f, 1.0f);
	/**
	 * Runs from full to half opacity over 600 ms; its end handler removes the view's own
	 * background.
	 */
	AlphaAnimation mRotateAnim = new AlphaAnimation(1.0f, 0.5f);
	
	public NoteIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	@Override
	protected void onFinishInflate() {
		// The children exist only once inflation is done, so the lookups happen here rather than
		// in the constructor.
		mIcon	 = (ImageView) findViewById(R.id.main_bg);
		mTinySnippet  = (TextView) findViewById(R.id.tiny_snippet);
		mReminderIndicator = findViewById(R.id.reminder_indicator);
		mAlphaAnim.setDuration(1000);
		mAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.VISIBLE);
			}
		});
		mRotateAnim.setDuration(600);
		mRotateAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				setBackgroundDrawable(null);
			}
		});
		
		super.onFinishInflate();
	}
	
	public void startEntryAnimation() {
		// The first run clears the background, so later calls do nothing until a background
		// drawable is set on the view again; setBackgroundResource below does not do that.
		if(getBackground() != null) {
			startAnimation(mRotateAnim);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	public void setText(String text) {
		mTinySnippet.setText(text);
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		mTinySnippet.setBackgroundResource(resid);

	}
	
	

}
