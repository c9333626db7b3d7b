/*
 * Gathers static helpers used across the app: choosing ad unit ids from the build's store_code
 * string resource, checking that code against a fixed list, fitting icons into a density-scaled
 * square thumbnail, copying a file, debug logging and asking the widget provider to reload. The
 * thumbnail code shares one Canvas, one Rect and a lazily computed size, so every use of them runs
 * inside a block synchronized on sCanvas. The other helpers keep no state of their own.
 */
package com.prineno.stickies;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Utils {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    public static final long ONE_DAY = 86400000l;
    /**
     * Reused for every thumbnail; access is serialized by locking on this object.
     */
    private static final Canvas sCanvas = new Canvas();
    /**
     * -1 marks the thumbnail size as not yet computed; createIconThumbnail fills both fields on
     * first use.
     */
    private static int sIconWidth = -1;
    private static int sIconHeight = -1;
    /**
     * Scratch copy of an icon's bounds so they can be restored after drawing.
     */
    private static final Rect sOldBounds = new Rect();

    public static final String PREFS_FILE_NAME = "sticky_prefs";

    /**
     * Event names for analytics reporting.
     */
    public static final String FLURRY_EVENT_COPY = "COPY";
    public static final String FLURRY_EVENT_SHARE = "SHARE";
    public static final String FLURRY_EVENT_FONT_STYLE = "FONT_STYLE";
    public static final String FLURRY_EVENT_FONT_SIZE = "FONT_SIZE";
    public static final String FLURRY_EVENT_COLOR_PICKER = "COLOR_PICKER";
    public static final String FLURRY_EVENT_REMINDER = "REMINDER";
    public static final String FLURRY_EVENT_THEME = "THEME";
    public static final String FLURRY_EVENT_COUNT = "COUNT";
    public static final String FLURRY_EVENT_NOTE_COUNT = "NOTECOUNT";
    public static final String FLURRY_EVENT_AD_CLICK = "ADCLICK";
    public static final String FLURRY_EVENT_IMAGEEXPORT = "IMG_EXPORT";

    public static final boolean IS_EMULATOR = false;
    
    public static final boolean AD_ENABLED = true;
    
    /**
     * Codes accepted by isStoreValid; the same three codes select store-specific ids in
     * getBannerId and getInterstitialId.
     */
    public static final String [] VALID_STORE_CODES = {"am", "gp", "ss"}; // list of valid store codes
    
    // Ad Mob generic ids
    private static final String BANNER_ADMOB_GENERIC_ID="ADMOB_BANNER_GENERIC_ID_PLACEHOLDER";
    private static final String INTER_ADMOB_GENERIC_ID="ADMOB_INTERSTITIAL_GENERIC_ID_PLACEHOLDER";
    
    // Ad Mob Amazon ids
    private static final String BANNER_ADMOB_AMAZON_ID="ADMOB_BANNER_AMAZON_ID_PLACEHOLDER";
    private static final String INTER_ADMOB_AMAZON_ID="ADMOB_INTERSTITIAL_AMAZON_ID_PLACEHOLDER";
    
    // AdMob GooglePlay ids
    private static final String BANNER_ADMOB_GOOGLEPLAY_ID="ADMOB_BANNER_GOOGLEPLAY_ID_PLACEHOLDER";
    private static final String INTER_ADMOB_GOOGLEPLAY_ID="ADMOB_INTERSTITIAL_GOOGLEPLAY_ID_PLACEHOLDER";
    
    // AdMob Samsung ids
    private static final String BANNER_ADMOB_SAMSUNG_ID="ADMOB_BANNER_SAMSUNG_ID_PLACEHOLDER";
    private static final String INTER_ADMOB_SAMSUNG_ID="ADMOB_INTERSTITIAL_SAMSUNG_ID_PLACEHOLDER";

    
    public static final String FLURRY_KEY = "FLURRY_API_KEY_PLACEHOLDER";
    
    /**
     * Matches the store_code resource exactly; any unlisted value falls through to the generic
     * banner id.
     */
    public static String getBannerId(Context context){
    	String storeCode = context.getString(R.string.store_code);
        if ("am".equals(storeCode))
            return BANNER_ADMOB_AMAZON_ID;
        else if ("gp".equals(storeCode))
            return BANNER_ADMOB_GOOGLEPLAY_ID;
        else if ("ss".equals(storeCode))
            return BANNER_ADMOB_SAMSUNG_ID;
        else
            return BANNER_ADMOB_GENERIC_ID;
    }
    
    /**
     * Same store-code selection as getBannerId, returning the interstitial id instead.
     */
    public static String getInterstitialId(Context context) {
        String storeCode = context.getString(R.string.store_code);
        if ("am".equals(storeCode))
            return INTER_ADMOB_AMAZON_ID;
        else if ("gp".equals(storeCode))
            return INTER_ADMOB_GOOGLEPLAY_ID;
        else if ("ss".equals(storeCode))
            return INTER_ADMOB_SAMSUNG_ID;
        else
            return INTER_ADMOB_GENERIC_ID;
    }

    /**
     * Linear scan of VALID_STORE_CODES that returns true on the first exact, case-sensitive match
     * and false otherwise.
     */
    public static boolean isStoreValid(Context context) {
    	boolean retVal = false;
    	String storeCode = context.getString(R.string.store_code);
    	for (int loop = 0; loop < VALID_STORE_CODES.length; loop++) {
    		String validCode = VALID_STORE_CODES[loop];
    		if (storeCode.equals(validCode)) {
    			retVal = true;
    			break;
    		}
    	}
    	return retVal;
    }
    
    /**
     * Larger icons are redrawn scaled down, and icons smaller on both sides are redrawn centered
     * on a thumbnail-sized bitmap. Any other icon, including one with a non-positive intrinsic
     * size or one that exactly fits a side, is returned as given.
     */
    public static Drawable createIconThumbnail(Drawable icon, Context context) {
        synchronized (sCanvas) { // we share the statics :-(
            if (sIconWidth == -1) {
                final Resources resources = context.getResources();
                final float density = resources.getDisplayMetrics().density;
                // 35 dp rounded to pixels: at density 2.0, (int)(70 + 0.5) = 70, so the thumbnail
                // is 70×70.
                int size = (int) (35 * density + 0.5f);
                sIconWidth = sIconHeight = size;
            }
            int width = sIconWidth;
            int height = sIconHeight;
            // Forcing a PaintDrawable's intrinsic size to the thumbnail size makes it match
            // exactly, so it is returned without redrawing.
            if (icon instanceof PaintDrawable) {
                PaintDrawable painter = (PaintDrawable) icon;
                painter.setIntrinsicWidth(width);
                painter.setIntrinsicHeight(height);
            }
            else if (icon instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
                // A bitmap with no density information is given the display density so its
                // intrinsic size is reported in screen pixels.
                if (bitmapDrawable.getBitmap().getDensity() == Bitmap.DENSITY_NONE) {
                    bitmapDrawable.setTargetDensity(context.getResources().getDisplayMetrics());
                }
            }

            int iconWidth = icon.getIntrinsicWidth();
            int iconHeight = icon.getIntrinsicHeight();

            if (iconWidth > 0 && iconHeight > 0) {

                // Scale the icon proportionally down if it exceeds the thumbnail size;
                // a smaller icon is centered on a thumbnail-sized bitmap without scaling
                if (width < iconWidth || height < iconHeight) {
                    // Keeps the aspect ratio: a 140×70 icon with a 70×70 thumbnail gives a ratio
                    // of 2.0, so height becomes 70 / 2.0 = 35 while width stays 70; a square icon
                    // keeps both at 70.
                    final float ratio = (float) iconWidth / iconHeight;

                    if (iconWidth > iconHeight) {
                        height = (int) (width / ratio);
                    }
                    else if (iconHeight > iconWidth) {
                        width = (int) (height * ratio);
                    }

                    // Opaque icons can use the smaller 16-bit format; anything with transparency
                    // needs an alpha channel.
                    final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                            : Bitmap.Config.RGB_565;
                    // The bitmap is always full thumbnail size and the scaled icon is centered in
                    // it, so the 70×35 example lands at x = 0, y = (70 − 35) / 2 = 17.
                    final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
                    final Canvas canvas = sCanvas;
                    canvas.setBitmap(thumb);
                    // Copy the old bounds to restore them later
                    // If we were to do oldBounds = icon.getBounds(),
                    // the call to setBounds() that follows would
                    // change the same instance and we would lose the
                    // old bounds
                    sOldBounds.set(icon.getBounds());
                    final int x = (sIconWidth - width) / 2;
                    final int y = (sIconHeight - height) / 2;
                    icon.setBounds(x, y, x + width, y + height);
                    icon.draw(canvas);
                    // setBounds changed the caller's drawable itself, so its original bounds are
                    // put back before returning.
                    icon.setBounds(sOldBounds);
                    icon = new FastBitmapDrawable(thumb);
                }
                else if (iconWidth < width && iconHeight < height) {
                    // Always ARGB_8888 so the area around the icon stays transparent.
                    final Bitmap.Config c = Bitmap.Config.ARGB_8888;
                    final Bitmap thumb = Bitmap.createBitmap(sIconWidth, sIconHeight, c);
                    final Canvas canvas = sCanvas;
                    canvas.setBitmap(thumb);
                    sOldBounds.set(icon.getBounds());
                    final int x = (width - iconWidth) / 2;
                    final int y = (height - iconHeight) / 2;
                    icon.setBounds(x, y, x + iconWidth, y + iconHeight);
                    icon.draw(canvas);
                    icon.setBounds(sOldBounds);
                    icon = new FastBitmapDrawable(thumb);
                }
            }

            return icon;
        }
    }

    /**
     * Copies in 512-byte chunks until read returns -1 at the end of the stream; the destination is
     * created or truncated, never appended to.
     */
    public static void copyFile(String srcFileName, String dstFileName) throws IOException {
        int read = 0;
        byte[] buff = new byte[512];
        FileInputStream is = new FileInputStream(srcFileName);
        try {
            // Opened inside the outer try so the input stream is closed even if the output file
            // cannot be opened.
            FileOutputStream os = new FileOutputStream(dstFileName, false);
            try {
                while ((read = is.read(buff, 0, 512)) > 0) {
                    os.write(buff, 0, read);
                }
            } finally {
                os.close();
            }
        } finally {
            is.close();
        }
    }

    /**
     * Logging function.
     */
    public static final void Log(String msg) {
        // Writes at debug level under the tag "stickyc".
        android.util.Log.d("stickyc", msg);
    }

    /**
     * Makes the Android system reload the widgets via the {@link LargeStickyWidgetProvider} receiver.
     */
    public static void reloadWidgets(Context context) {
        Intent intent = new Intent();
        // setClass makes the broadcast explicit, so it is addressed to that receiver class alone.
        intent.setClass(context, LargeStickyWidgetProvider.class);
        intent.setAction("com.prineno.stickies.RELOAD_ALL_NOTES");
        context.sendBroadcast(intent);
    }
}
