/*
 * Binds the tracks of a Playlist to RecyclerView rows, filling in each row's title, description
 * and play-state marker. Rows are inflated from the layout id given to the constructor. Each
 * TrackViewHolder forwards taps and context-menu requests to the adapter's listeners, using the
 * row's current adapter position. setPlaylist swaps the data and redraws every row, and while the
 * playlist is null the list shows no rows. Untitled tracks get a numbered or single-track default
 * title, and the marker shows the player state on the current track.
 */
package com.mivorio.dev295341.app393166;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {

    /**
     * Layout resource inflated for each row. Binding checks every looked-up view for null, so the
     * layout may leave out any of them.
     */
    private final int layoutId;
    private LayoutInflater inflater = null;
    private Playlist playlist;
    /**
     * When true, descriptions are parsed as HTML and shown as plain text. It defaults to false.
     */
    private boolean htmlEnabled;
    /**
     * Format with one %d slot for the 1-based track number, read from resources in the
     * constructor.
     */
    private String trackNumberFormat;

    private ClickListener clickListener;
    private ContextMenuListener contextMenuListener;

    public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        public TrackViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            playMarkerView = itemView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(final View v) {
            // The position is read when the click happens rather than stored at bind time, so it
            // stays current after items move.
            final int pos = getAdapterPosition();
            clickListener.onItemClick(pos);
        }

        @Override
        public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
            final int pos = getAdapterPosition();
            contextMenuListener.onItemContextMenu(menu, pos);
        }

    }

    public PlaylistAdapter(final Context context, final ClickListener clickListener,
                           final ContextMenuListener contextMenuListener, final Playlist playlist,
                           final int layoutId) {

        inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.layoutId = layoutId;
        trackNumberFormat = context.getResources().getString(R.string.track_n);

        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    public Object getItem(int position) {
        return ((playlist != null) ? playlist.getItem(position) : null);
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // Replacing the whole list gives no per-item changes, so every row is rebound.
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return ((playlist != null) ? playlist.size() : 0);
    }

    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when it moves.
        return position;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TrackViewHolder vh = (TrackViewHolder) holder;
        if ((playlist == null) || (vh == null)) return;

        final AudioItem item = playlist.getItem(position);
        if (item == null) {
            // A null item still overwrites the row's text, so a recycled view does not keep
            // showing a previous track.
            if (vh.titleView != null) vh.titleView.setText("Error: item " + position + " is null");
            if (vh.descriptionView != null) vh.descriptionView.setText("");
            return;
        }

        if (vh.titleView != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                vh.titleView.setText(item.title);
            } else if (getItemCount() > 1) {
                String format = ((trackNumberFormat != null) ? trackNumberFormat : "Track %d");
                vh.titleView.setText(String.format(format, position + 1));
            } else {
                // A lone untitled track gets a fixed default title instead of "Track 1".
                vh.titleView.setText(R.string.single_track_default_title);
            }
        }

        if (vh.descriptionView != null) {
            if (htmlEnabled) {
                if ((item.description != null) && (item.description.length() > 0)) {
                    // Html.fromHtml parses the markup and toString keeps only the text, so tags
                    // are dropped and no styling is shown.
                    vh.descriptionView.setText(Html.fromHtml(item.description).toString());
                    vh.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    vh.descriptionView.setText("");
                    // GONE removes the empty description from the layout, so the row shrinks to
                    // the title.
                    vh.descriptionView.setVisibility(View.GONE);
                }
            } else {
                if ((item.description != null) && (item.description.length() > 0)) {
                    vh.descriptionView.setText(item.description);
                    vh.descriptionView.setVisibility(View.VISIBLE);
                } else {
                    vh.descriptionView.setText("");
                    vh.descriptionView.setVisibility(View.GONE);
                }
            }
        }

        if (vh.playMarkerView != null) {
            if (playlist.isCurrentTrack(position)) {
                // On the current track the icon follows the player state: stop when stopped, pause
                // when paused, play for any other state.
                if (playlist.playerState == AudioService.PlayerState.Stopped) {
                    vh.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                } else if (playlist.playerState == AudioService.PlayerState.Paused) {
                    vh.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                } else {
                    vh.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                }
                vh.playMarkerView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the marker's space, so titles stay aligned
                // across rows.
                vh.playMarkerView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with attachToRoot false lets RecyclerView attach the row itself while the
        // parent's layout params still apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new TrackViewHolder(view);
    }

    public interface ClickListener {
        void onItemClick(final int position);
    }

    public interface ContextMenuListener {
        void onItemContextMenu(final ContextMenu menu, final int position);
    }

}
