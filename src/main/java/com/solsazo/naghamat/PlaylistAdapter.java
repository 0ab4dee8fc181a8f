/*
 * Binds a Playlist to RecyclerView rows, reading its size, items and playback state at bind time.
 * Row positions are used directly as playlist indexes, both for getItem and for the index handed
 * to the ItemClickListener. Each holder forwards a tap or context-menu request for its current
 * adapter position. setPlaylist swaps the list and rebinds every row.
 */
package com.solsazo.naghamat;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: title and, when there is one, description. The current track of a playing
 * or paused playlist is shown bold and activated. A tap plays the track, a long press opens the
 * track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {
    /**
     * Receives adapter positions, which equal playlist indexes because getItemCount is
     * playlist.size() and row n binds playlist.getItem(n).
     */
    public interface ItemClickListener {
        void onTrackClicked(int trackIndex);

        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    public interface ClassNamesProvider {
        String[] getActivityClassNames();
    }

    /**
     * May be null, which shows zero rows; assigning it directly, unlike setPlaylist, does not ask
     * the RecyclerView to rebind.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemClickListener listener;

    public PlaylistAdapter(Context context, ItemClickListener listener, ClassNamesProvider classNamesProvider,
                           Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds everything, since the new list can differ in length and content from the old
        // one.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // layout params.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        String title = (item != null) ? item.title : null;
        String description = (item != null) ? item.description : null;

        // A row is current only while the playlist is Playing or Paused, so a stopped playlist
        // shows no bold row even when isCurrentIndex matches.
        boolean current = playlist != null
                && (playlist.state == AudioService.State.Playing || playlist.state == AudioService.State.Paused)
                && playlist.isCurrentIndex(position);

        if (holder.titleView != null) {
            holder.titleView.setText(title);
            // NORMAL is set explicitly because holders are recycled: a row bound bold for the
            // current track must lose the bold when reused for another.
            holder.titleView.setTypeface(Typeface.create(holder.titleView.getTypeface(),
                    current ? Typeface.BOLD : Typeface.NORMAL));
        }
        if (holder.descriptionView != null) {
            // An empty or null description hides the view with GONE so it takes no space; the else
            // branch restores VISIBLE for a recycled row.
            if (description == null || description.length() == 0) {
                holder.descriptionView.setVisibility(View.GONE);
            } else {
                holder.descriptionView.setText(description);
                holder.descriptionView.setVisibility(View.VISIBLE);
            }
        }
        // Reset on every bind for the same recycling reason as the typeface.
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.row_title);
            descriptionView = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            // The activity's onContextItemSelected receives the items the listener adds.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION occurs while the row is being removed or the data changed before the
            // next layout; such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null)
                listener.onTrackClicked(position);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && listener != null)
                listener.onCreateTrackContextMenu(menu, position);
        }
    }
}
