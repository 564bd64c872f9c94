/*
 * Fills a list cell from the cursor's current row and opens that row's video on a tap. Both
 * methods read columns by name, so the cursor must carry "title", "thumb" and "video_id", or
 * getColumnIndexOrThrow throws.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * Shows a video's title and thumbnail; a tap opens the video.
 */
public class DefaultItemBindingUtils implements ItemBindingUtils {

    @Override
    public void bindItem(View cell, Cursor cursor) {
        ((TextView) cell.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        final ImageView thumb = (ImageView) cell.findViewById(R.id.thumb);
        // Glide loads the thumbnail address from the row into the view off the main thread,
        // cropped to fill it.
        Glide.with(thumb.getContext()).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).centerCrop().into(thumb);
    }

    @Override
    public void onItemClick(Context context, Cursor cursor) {
        final String videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        // The system picks the app that opens the watch address.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId)));
    }
}
