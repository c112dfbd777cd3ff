/*
 * Binds a Playlist to a RecyclerView. Each row shows an item's title and, when present, its
 * description. The playlist's current row is bold, activated and shows the player state's name.
 * Rows are inflated from the layout given to the constructor, and holders resolve their current
 * adapter position to pass clicks and context-menu requests to the two listeners. A null playlist
 * shows as an empty list.
 */
package com.zennonix.olamide;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of a playlist: title, description, and the player state on the current row. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onPlaylistItemSelected(int index);
    }

    public interface OnTrackContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackContextMenuListener contextMenuListener;
    /**
     * Inflated for every row. It must contain track_row_title, track_row_description and
     * track_row_state, or the holder's views are null.
     */
    private final int rowLayout;
    /**
     * The only mutable field; it is replaced through setPlaylist.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackSelectedListener selectedListener,
                            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new list may differ from the old one at any row, so every row is rebound; without
        // this call stale rows stay on screen.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when no playlist is set. Otherwise the position goes straight to Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // lets the layout's parameters apply.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Every view is set on every bind, because a recycled holder still shows the previous
        // row's text, typeface and visibility.
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // A null or empty description hides its line instead of leaving a blank gap.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        // Activated lets the row's background mark the current item when its drawable has an
        // activated state.
        holder.itemView.setActivated(current);
        if (current) {
            // The playlist's playerState is shown by its enum constant name, unchanged.
            holder.state.setText(playlist.playerState.name());
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * An inner class rather than a static one, so the holder can reach the adapter's listeners.
     */
    final class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_row_title);
            description = itemView.findViewById(R.id.track_row_description);
            state = itemView.findViewById(R.id.track_row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition reflects moves made since binding. It is NO_POSITION while the
            // row is being removed or the data is changing, and clicks at that moment are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && selectedListener != null)
                selectedListener.onPlaylistItemSelected(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Uses the same guard as onClick; without a position or a listener, nothing is added
            // to the menu.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null)
                contextMenuListener.populateContextMenu(menu, position);
        }
    }
}
