/*
 * An ImageView that tints its image through a color filter taken from a ColorStateList, read from
 * the TintableImageView styleable or set in code. The color for the current drawable state is
 * applied with the stored PorterDuff mode (SRC_IN by default). It is applied again whenever the
 * drawable state changes and the list is stateful, so each view state can show its own color.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initFromAttributes(context, attributeSet, 0);
    }

    public TintableImageView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.initFromAttributes(context, attributeSet, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // Uses 0 as the color when the list has no entry for the current state.
            this.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), this.tintMode);
        }
    }

    private void initFromAttributes(Context context, AttributeSet attributeSet, int defStyleAttr) {
        final TintTypedArray styledAttributes;
        if (context != null) {
            // A missing resource is caught and ignored, leaving tintList as it was and the image
            // untinted.
            try {
                styledAttributes = TintTypedArray.obtainStyledAttributes(context, attributeSet, R.styleable.TintableImageView, defStyleAttr, 0);
                final int resourceId = styledAttributes.getResourceId(0, 0);
                // A resource id is resolved through AppCompatResources so color selector resources
                // load; a plain color value is read directly.
                this.tintList = ((resourceId != 0) ? AppCompatResources.getColorStateList(context, resourceId) : styledAttributes.getColorStateList(0));
                styledAttributes.recycle();
                this.applyTint();
            } catch (Resources.NotFoundException ex) {
            }
        }
    }

    public final void setImageTintList(ColorStateList colors, PorterDuff.Mode tintMode) {
        this.tintList = colors;
        this.tintMode = tintMode;
        // Passing null clears the color filter, but the new mode is still stored for a later call.
        if (tintList != null) {
            super.setColorFilter(this.tintList.getColorForState(this.getDrawableState(), 0), tintMode);
            this.invalidate();
        } else {
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only stateful lists can change color with the view's state, so others need no re-tinting
        // here.
        if (this.tintList != null && this.tintList.isStateful()) {
            this.applyTint();
        }
    }
}
