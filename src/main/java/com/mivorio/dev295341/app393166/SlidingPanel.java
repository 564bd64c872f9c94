/*
 * A LinearLayout container that reads a duration attribute and loads a fade animation when it is
 * built. It carries an animation listener that sets the panel to GONE once an animation ends. Its
 * SavedState writes the superclass state followed by one int, and reads them back in the same
 * order.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    /**
     * The default, also used as the fallback in the constructor when the attribute is absent.
     */
    private int duration = 300;
    private boolean isShowing = false;
    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so after fading out the panel no longer takes up layout
            // space.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        final TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // Index 0 is the first attribute of the SlidingPanel styleable; 300 applies when it is
        // unset.
        duration = styledAttributes.getInt(0, 300);
        styledAttributes.recycle();

        this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int state;
        /**
         * Parcelable requires a public static CREATOR so the framework can rebuild the state
         * object from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel parcel) {
            super(parcel);
            // This read must follow super(parcel) to match writeToParcel, which writes the base
            // state first and this int last.
            this.state = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(this.state);
        }
    }
}
