/*
 * TextView that always reports itself as focused and passes only focus gains to its parent class,
 * so behavior that depends on focus, such as marquee scrolling, keeps running.
 */
package com.renlavik.radioetnoromania;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {
    public ScrollingTextView(Context context) {
        super(context);
    }

    public ScrollingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isFocused() {
        // This is true whether or not the view actually holds focus.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Focus losses are dropped, so TextView is never told that it lost focus.
        if (gainFocus) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        // Losing window focus is ignored in the same way.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
