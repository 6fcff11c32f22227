/*
 * Tiles the view's drawable from left to right in squares as tall as the view, drawing each copy
 * by moving the drawable's bounds.
 */
package net.cytalia.android.mobileapp.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that repeats its image along its width, one square copy per view height, so a
 * width of height x n shows the image n times.
 */
public class RepeatingXImageView extends ImageView {

	public RepeatingXImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable image = getDrawable();
		int size = getHeight();
		// A zero height would make the loop step by zero and never end, so nothing is drawn.
		if (image == null || size == 0)
			return;
		// Only whole squares are drawn: width 250 and height 100 give copies at 0 and 100, and the
		// last 50 pixels stay empty.
		for (int x = 0; x + size <= getWidth(); x += size) {
			image.setBounds(x, 0, x + size, size);
			image.draw(canvas);
		}
	}
}
