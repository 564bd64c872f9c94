/*
 * Reserves space for, and draws, the theme's list divider in front of selected items of a linear
 * RecyclerView. For each item, getItemOffsets works out the leading and trailing insets: an extra
 * offset goes on the first content item and on the last item, and padding plus the divider's
 * thickness goes on items that take a divider. onDraw then paints the divider into the gap just
 * before each visible child after the first. Both methods use the orientation fixed at
 * construction and the same per-item divider decision.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Holds a single attribute, so the divider drawable is read at index 0 of the styled
     * attributes.
     */
    private int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;
    private int orientation;
    private boolean hasHeader;
    /**
     * Extra inset for the first content item and the last item; the constructor sets it equal to
     * padding.
     */
    private int offset;
    /**
     * Added to the leading inset of every item that takes a divider, on top of any end offset.
     */
    private int padding;
    private boolean dividerForAllItems;

    /**
     * A view holder that implements this decides for its own item whether a divider is drawn and
     * space is reserved for it.
     */
    public interface DividerAware {
        boolean hasDivider();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
        // Reads the themed listDivider drawable; the TypedArray is recycled right after use
        // because these arrays are pooled.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attributeSet, ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        // Only LinearLayoutManager's two orientation constants are accepted; any other value
        // throws.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With a header, adapter position 1 counts as the first content item, and position 0 gets
        // no leading offset.
        this.hasHeader = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        offset = padding;
    }

    private boolean shouldDrawDivider(View childView, RecyclerView recyclerView) {
        // DividerAware holders answer for themselves; any other holder falls back to
        // dividerForAllItems.
        final RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(childView);
        if (viewHolder instanceof  DividerAware) {
            return ((DividerAware)viewHolder).hasDivider();
        }
        return dividerForAllItems;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int offsetStart = 0;
        int offsetEnd = 0;

        int itemPosition = parent.getChildLayoutPosition(view);
        // Needs an adapter attached to the RecyclerView, since the item count decides which item
        // is last.
        int itemCount = parent.getAdapter().getItemCount();

        // header drawing
        if (itemPosition == (hasHeader ? 1 : 0)) {
            // Example with a header and 5 items: position 1 gets offset at its start and position
            // 4 gets offset at its end; an item that matches the first test never gets an end
            // offset.
            offsetStart = offset;
        } else if (itemPosition == (itemCount - 1)) {
            offsetEnd = offset;
        }

        // divider drawing
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            // The leading inset grows by padding, so with offset 16 and padding 16 the first
            // content item reserves 32 pixels plus the divider.
            offsetStart += padding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                // item should have the vertical divider drawn above it when getItemOffsets
                // is called for its view; when setting the rect, the drawable's height
                // must be taken into consideration
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // This second set replaces the first; the final top inset is the divider height
                // plus offsetStart, for example 2 + 32 = 34.
                outRect.set(0, divider.getIntrinsicHeight() + offsetStart, 0, offsetEnd);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                // The horizontal case mirrors the vertical one, using the divider's width on the
                // left edge.
                outRect.set(divider.getIntrinsicWidth() + offsetStart, 0, offsetEnd, 0);
            }
        } else {
            // item is always drawn with a predefined height/width
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Position 0 and items without a divider reserve only their start and end offsets,
                // with no room for a divider line.
                outRect.set(0, offsetStart, 0, offsetEnd);
            } else {
                outRect.set(offsetStart, 0, offsetEnd, 0);
            }
        }
    }

    /**
     * Adds dividers to a RecyclerView with a LinearLayoutManager or its
     * subclass.
     */
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left, right, top, bottom, size;
        View child;
        RecyclerView.LayoutParams params;

        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            final int childSize = parent.getChildCount();
            size = divider.getIntrinsicHeight();

            // Starts at the first visible child rather than adapter position 0, so the topmost
            // child on screen never gets a divider drawn above it.
            for (int i = 1; i < childSize; i++) {// skip first
                child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before the cast rounds positive translations to the nearest
                    // pixel, so the divider follows items while they animate.
                    final int translation = (int) (child.getTranslationY() + 0.5f);
                    // The divider sits right above the child's top margin. Example: child top 100,
                    // margin 0 and height 2 give a band from 98 to 100, with any padding inset
                    // left above it.
                    top = child.getTop() - params.topMargin - size + translation;
                    bottom = top + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childSize = parent.getChildCount();
            size = divider.getIntrinsicWidth();

            for (int i = 1; i < childSize; i++) {// skip first
                child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int translation = (int) (child.getTranslationX() + 0.5f);
                    // Same placement on the x axis: the divider ends at the child's left margin,
                    // shifted by its x translation.
                    left = child.getLeft() - params.leftMargin - size + translation;
                    right = left + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
