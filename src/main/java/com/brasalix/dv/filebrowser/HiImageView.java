/*
 * Skips drawing when its BitmapDrawable holds a recycled bitmap, because drawing one throws. Any
 * other drawable draws as usual.
 */
package com.brasalix.dv.filebrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Grid cell image. The image loader recycles bitmaps it evicts from its cache; a cell still
 * holding one draws nothing instead of failing.
 */
public class HiImageView extends ImageView {

	public HiImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable d = getDrawable();
		if (d instanceof BitmapDrawable) {
			Bitmap bmp = ((BitmapDrawable) d).getBitmap();
			if (bmp != null && bmp.isRecycled()) {
				// Returning before super.onDraw leaves the cell blank until a new image is set.
				return;
			}
		}
		super.onDraw(canvas);
	}
}
