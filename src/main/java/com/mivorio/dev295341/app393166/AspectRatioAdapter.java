/*
 * Each row becomes a RatioLayout that holds the inflated item layout, so a cell's height follows
 * its column's width. Binding and taps both move the one shared cursor to the row, then hand it to
 * the activity's ItemBindingUtils. swapCursor replaces the cursor and redraws every row.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Shows the rows of a cursor in cells of a fixed ratio of width to height, such as "16:9", each
 * bound and tapped through the screen's ItemBindingUtils.
 */
public class AspectRatioAdapter extends RecyclerView.Adapter<AspectRatioAdapter.CellHolder> {

    private final MivorioRecyclerActivity activity;
    /**
     * Height over width: 0.5625 for "16:9".
     */
    private final float heightRatio;
    private Cursor cursor;

    public AspectRatioAdapter(MivorioRecyclerActivity activity, String ratio) {
        this.activity = activity;
        final String[] parts = ratio.split(":");
        // The ratio must hold a colon, or parts[1] throws: "16:9" gives 9 / 16 = 0.5625.
        this.heightRatio = Float.parseFloat(parts[1]) / Float.parseFloat(parts[0]);
    }

    public void swapCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no cursor yet there are no rows, so onBindViewHolder is never reached with a null
        // cursor.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public CellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RatioLayout cell = new RatioLayout(parent.getContext(), heightRatio);
        // Attaching to the cell puts the item layout inside the ratio frame, which sizes it.
        LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_list_item, cell, true);
        return new CellHolder(cell);
    }

    @Override
    public void onBindViewHolder(CellHolder holder, int position) {
        if (cursor.moveToPosition(position)) {
            activity.getItemBindingUtils().bindItem(holder.itemView, cursor);
        }
    }

    final class CellHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CellHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // After a swap to null, or while the row has no adapter position (-1), the move fails
            // and the tap is ignored.
            if (cursor != null && cursor.moveToPosition(getAdapterPosition())) {
                activity.getItemBindingUtils().onItemClick(activity, cursor);
            }
        }
    }

    /**
     * A cell as wide as its column and as high as the ratio makes it.
     */
    static final class RatioLayout extends FrameLayout {
        private final float heightRatio;

        RatioLayout(Context context, float heightRatio) {
            super(context);
            this.heightRatio = heightRatio;
            // The cell fills its column's width; onMeasure sets the height.
            setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            // Both sizes are exact, so the children get the whole box: a width of 1080 at 0.5625
            // gives a height of 607, with the fraction cut off.
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (width * heightRatio), MeasureSpec.EXACTLY));
        }
    }
}
