package com.mivorio.dev295341.app393166;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * A screen whose layout holds a list (id recycler) of the adapter that the screen creates, laid out
 * as the screen's values say: style 0 is a list, 1 a grid; decoration type 1 puts the decoration
 * size (dp) of space between cells.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {

    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    protected abstract int getLayoutStyle();

    /**
     * The columns of a grid whose cells don't take their natural size.
     */
    protected abstract int getLayoutColumns();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    /**
     * The widest a cell may be (dp); 0 for no limit.
     */
    protected abstract float getLayoutMaxSpanSize();

    /**
     * The narrowest a cell may be (dp).
     */
    protected abstract float getLayoutMinSpanSize();

    /**
     * True gives each grid cell the fewest spans that hold its minimum width.
     */
    protected abstract boolean getLayoutMatchNaturalSpanSize();

    public abstract ItemBindingUtils getItemBindingUtils();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        adapter = createAdapter();
        recyclerView.setLayoutManager(getLayoutStyle() == 1 ? createGridLayoutManager() : new LinearLayoutManager(this));
        if (getDecorationType() == 1) {
            final int half = (int) (getDecorationSize() * getResources().getDisplayMetrics().density / 2);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(half, half, half, half);
                }
            });
        }
        recyclerView.setAdapter(adapter);
    }

    /**
     * A grid of the orientation's maximum of spans (no fewer than the minimum). For a screen 360 dp
     * wide, 4 spans and cells of at least 180 dp, each cell takes 2 spans: two cells a row.
     */
    private GridLayoutManager createGridLayoutManager() {
        final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        final int spans = Math.max(getLayoutMinSpans(), landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait());
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        final float spanWidth = metrics.widthPixels / metrics.density / spans;

        int cellSpans = spans / Math.max(1, getLayoutColumns());
        if (getLayoutMatchNaturalSpanSize()) {
            cellSpans = (int) Math.ceil(getLayoutMinSpanSize() / spanWidth);
        }
        if (getLayoutMaxSpanSize() > 0) {
            cellSpans = Math.min(cellSpans, (int) (getLayoutMaxSpanSize() / spanWidth));
        }
        final int cellSize = Math.max(1, Math.min(spans, cellSpans));

        final GridLayoutManager manager = new GridLayoutManager(this, spans);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return cellSize;
            }
        });
        return manager;
    }

    /**
     * Shows the rows of the cursor; null empties the list. The cursor stays its loader's to close.
     */
    public void swapCursor(Cursor cursor) {
        if (adapter instanceof AspectRatioAdapter) {
            ((AspectRatioAdapter) adapter).swapCursor(cursor);
        }
    }
}
