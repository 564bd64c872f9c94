/*
 * Runnable that starts a stored animation on a view when run, holding the view only weakly so a
 * queued runnable does not keep it alive.
 */
package com.mivorio.dev295341.app393166;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = viewRef.get();
        Animation animation = this.animation;
        if ((view == null) || (animation == null)) return;

        // A GONE view is skipped, and so is a view that has already been collected.
        if (view.getVisibility() == View.GONE) return;

        view.startAnimation(animation);
    }
}
