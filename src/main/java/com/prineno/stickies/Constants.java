package com.prineno.stickies;

/**
 * Values shared across the app.
 */
public class Constants {
	/**
	 * Asset paths of the note fonts, in the order FontStyleAdapter lists them; null is the
	 * default typeface.
	 */
	public static final String[] FONTS = {null, "fonts/DejaVuSans.ttf", "fonts/DejaVuSans-Bold.ttf",
			"fonts/DejaVuSerif.ttf", "fonts/DejaVuSerif-Bold.ttf", "fonts/DejaVuSansMono.ttf"};
}
