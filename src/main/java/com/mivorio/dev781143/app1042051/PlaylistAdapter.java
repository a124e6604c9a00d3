/*
 * Feeds a RecyclerView with one row per item of a Playlist, inflating the row layout given at
 * construction and filling each row's title and description views. Taps and context-menu requests
 * on a row go to the two listener interfaces with the row's current adapter position, so the
 * screen decides what they do. setPlaylist swaps the list and refreshes every row, and while the
 * playlist is null the list shows no rows.
 */
package com.mivorio.dev781143.app1042051;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: a row for each track of the playlist, from the screen's row layout. A tap on a
 * row and the row's context menu go to the screen.
 */
class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    interface AudioListListener {
        void onTrackClick(int position);
    }

    interface AudioListMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the row's two text views once, when the holder is created, so binding a reused row
     * does not search its view tree again.
     */
    static class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final AudioListListener listener;
    private final AudioListMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; when null, getItemCount gives 0 and getItem gives
     * null.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, AudioListListener listener, AudioListMenuListener menuListener,
                    Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row, since the new list may differ in both size and content.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder, not on each bind, and they read
        // getAdapterPosition when the event fires, so a recycled holder reports the row it shows
        // now rather than the one it was created for.
        final TrackHolder holder = new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                listener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo info) {
                // The screen fills the menu itself; the adapter only says which row the menu
                // belongs to.
                menuListener.onCreateTrackMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
    }
}
