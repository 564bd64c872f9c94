/*
 * RecyclerView that drops its adapter whenever it leaves the window, so a view that is attached
 * again shows nothing until an adapter is set on it again.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach. Passing true removes and recycles the existing child
        // views as the adapter is cleared.
        swapAdapter(null, true);
    }
}
