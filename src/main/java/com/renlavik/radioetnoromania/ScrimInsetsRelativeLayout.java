/*
 * A relative layout that paints a scrim drawable over the system window insets, as four edge
 * strips drawn above its children once the insets arrive. It shares its styleable attribute set
 * with the frame layout variant. Drawing stays off from construction until fitSystemWindows, which
 * turns it on only when a scrim drawable was supplied.
 */
package com.renlavik.radioetnoromania;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ScrimInsetsRelativeLayout extends RelativeLayout {

	private Rect insets;
	private Drawable scrim;
	private Rect bounds = new Rect();
	private InsetsCallback insetsCallback;

	public interface InsetsCallback {
	}

	public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null) return;
		scrim = a.getDrawable(0);
		a.recycle();
		// The view skips its own drawing until fitSystemWindows decides whether there is anything
		// to paint.
		setWillNotDraw(true);
	}

	@Override
	public void draw(final Canvas canvas) {
		super.draw(canvas);

		final int width = getWidth();
		final int height = getHeight();

		// Nothing is painted until both insets and a scrim exist. The side strips run from the top
		// inset down to the bottom inset: with a height of 1920, a top of 63 and a bottom of 126,
		// they cover y from 63 to 1794.
		if (insets != null && scrim != null) {
			final int sc = canvas.save();

			canvas.translate(getScrollX(), getScrollY());



			// Top
			bounds.set(0, 0, width, insets.top);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// bottom
			bounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// Left
			bounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// Right
			bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// Restoring to the saved count undoes the scroll translation before any later drawing.
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Returning true consumes the insets, so child views do not also offset themselves for the
		// system bars.
		this.insets = new Rect(insets);
		setWillNotDraw(scrim == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The callback is set only while attached, so the drawable does not refer to this view
		// after it leaves the window.
		if (scrim != null) scrim.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) scrim.setCallback(null);
	}

	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}
}
