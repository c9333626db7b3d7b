/*
 * Shows a slider that sets a font size stored in the sticky_prefs preferences. The key comes from
 * the pref intent extra, or is FONT_SIZE_VALUE when none is given. The slider's progress plus MIN
 * is the size, and each move is saved at once. A tap on the root view closes the screen.
 */
package com.prineno.stickies;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontSizeSelectionActivity extends Activity 
										implements View.OnClickListener{
	SeekBar mFontSlider;
	TextView mFontSizeIndicator;
	/**
	 * Smallest size; slider progress 0 maps to it.
	 */
	int MIN = 10;
	String mPrefs = null;
	public static final String FONT_SIZE_VALUE = "fontsizevalue";
	
	@Override
	protected void onCreate(Bundle arg0) {
		setContentView(R.layout.font_size_slider);
		setupViews();
		super.onCreate(arg0);
	}
	
	private void setupViews() {
		mPrefs = getIntent().getStringExtra("pref");
		if(mPrefs == null) mPrefs = FONT_SIZE_VALUE;
		
		mFontSlider = (SeekBar) findViewById(R.id.font_size_slider);
		 mFontSizeIndicator = (TextView) findViewById(R.id.font_size_value);
		 
		 mFontSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				// Progress 8 gives 8 + 10 = 18; each change is committed right away, so there is
				// no separate save step.
				int fontSize = progress + MIN;
				mFontSizeIndicator.setText(getString(R.string.font_size) + " : " + fontSize);
				getSharedPreferences("sticky_prefs", MODE_PRIVATE)
				.edit()
				.putInt(mPrefs, fontSize)
				.commit();
			}
		});
		 SharedPreferences prefs = getSharedPreferences("sticky_prefs", MODE_PRIVATE);
		int noteFontSize = 18;
		if(mPrefs == null)
			noteFontSize = prefs.getInt(FONT_SIZE_VALUE , 18);
		else
			noteFontSize = prefs.getInt(mPrefs , 18);
		 mFontSizeIndicator.setText(getString(R.string.font_size) + " : " + noteFontSize);
		 // Inverse of progress plus MIN, so a stored 18 puts the slider at 8.
		 mFontSlider.setProgress(noteFontSize - 10);
		 
		 findViewById(R.id.root).setOnClickListener(this);
		 // The holder takes its own clicks, which onClick ignores, so taps on the holder do not
		 // reach root and do not close the screen.
		 findViewById(R.id.holder).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.root) finish();
	}
}
