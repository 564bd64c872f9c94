/*
 * Text view that always reports focus and passes only focus gains to TextView, so a marquee keeps
 * scrolling after focus moves to another view or the window loses focus.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

    public ScrollingTextView(final Context context) {
        super(context);
    }

    public ScrollingTextView(final Context context, final AttributeSet atributeSet) {
        super(context, atributeSet);
    }

    public ScrollingTextView(final Context context, final AttributeSet atributeSet, final int defStyle) {
        super(context, atributeSet, defStyle);
    }

    // Always reports focus so that the marquee keeps running.
    @Override
    public boolean isFocused() {
        return true;
    }

    @Override
    protected void onFocusChanged(final boolean focused, final int direction, final Rect previouslyFocusedRect) {
        // A focus loss is dropped rather than forwarded, so TextView never handles losing focus.
        if (focused) {
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean focused) {
        // Window focus loss is likewise swallowed.
        if (focused) {
            super.onWindowFocusChanged(focused);
        }
    }
}
