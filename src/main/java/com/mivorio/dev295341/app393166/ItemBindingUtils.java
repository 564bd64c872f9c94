package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

/**
 * How a screen's list shows a row of its cursor in a cell, and what a tap on the cell does.
 */
public interface ItemBindingUtils {

    /**
     * Shows the cursor's current row in the cell's views.
     */
    void bindItem(View cell, Cursor cursor);

    /**
     * Acts on a tap of the cell that shows the cursor's current row.
     */
    void onItemClick(Context context, Cursor cursor);
}
