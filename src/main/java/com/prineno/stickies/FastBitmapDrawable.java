/*
 * A Drawable that stretches one bitmap over whatever bounds it is given. It draws through a single
 * Paint, which also carries any alpha and colour filter set on it. It reports itself as
 * translucent, so views behind it are still drawn.
 */
package com.prineno.stickies;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws its bitmap into its bounds; its intrinsic size is the bitmap's size.
 */
class FastBitmapDrawable extends Drawable {
	private final Bitmap mBitmap;
	/**
	 * FILTER_BITMAP_FLAG smooths the bitmap when the bounds scale it.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	FastBitmapDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		mPaint.setColorFilter(colorFilter);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}
}
