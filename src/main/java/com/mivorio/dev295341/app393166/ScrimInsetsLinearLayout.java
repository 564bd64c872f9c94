/*
 * Linear layout that covers the system-window insets with the insetForeground drawable. It reads
 * the same ScrimInsetsFrameLayout styleable, so one attribute serves all three scrim layouts. The
 * insets handed to fitSystemWindows become four edge bands that draw paints over the children once
 * the drawable and insets both exist.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable backgroundDrawable;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * If the TypedArray is null the method returns early, leaving the drawable null and the draw
     * flag untouched.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {

        //  Load the styled attributes and set their properties
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout
                , defStyle, 0);

        if (a == null) {
            return;
        }

        backgroundDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // No drawing until insets arrive; fitSystemWindows enables it when a drawable exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && backgroundDrawable != null) {
            int sc = canvas.save();
            // Shifts by the scroll offset so the bands track the visible area rather than the
            // scrolled content.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, width, insets.top);
            // Top and bottom span the full width, and left and right fill only the height between
            // them. With height 1920, top 63 and bottom 126, the left band runs from y 63 to y
            // 1794.
            backgroundDrawable.setBounds(tempBounds);
            backgroundDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            backgroundDrawable.setBounds(tempBounds);
            backgroundDrawable.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            backgroundDrawable.setBounds(tempBounds);
            backgroundDrawable.draw(canvas);

            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            backgroundDrawable.setBounds(tempBounds);
            backgroundDrawable.draw(canvas);

            // Restores the canvas to its state before save, undoing the translation.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A private copy of the insets; returning true stops them from reaching the children.
        this.insets = new Rect(insets);
        // Drawing is enabled only when there is a drawable.
        setWillNotDraw(backgroundDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (backgroundDrawable != null) {
            // Registered only while attached, so the drawable can invalidate this view and drops
            // its reference on detach.
            backgroundDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (backgroundDrawable != null) {
            backgroundDrawable.setCallback(null);
        }
    }

    /**
     * Stores a callback for inset changes.
     */
    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface InsetsCallback {

    }
}
