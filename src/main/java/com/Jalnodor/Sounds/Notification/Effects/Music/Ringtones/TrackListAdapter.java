package com.Jalnodor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track marked. A tap plays a track
 * and a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    /**
     * Receives taps on rows.
     */
    public interface OnTrackClickListener {

        /**
         * Called when a row is tapped.
         *
         * @param trackIndex the row's track index
         */
        void onTrackClick(int trackIndex);
    }

    /**
     * Fills a row's context menu.
     */
    public interface OnTrackContextMenuListener {

        /**
         * Called when a row's context menu opens.
         *
         * @param menu the menu to fill
         * @param trackIndex the row's track index
         */
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private Playlist playlist;

    /**
     * Creates an adapter.
     *
     * @param context the context
     * @param clickListener receives taps
     * @param contextMenuListener fills context menus
     * @param playlist the playlist to show, may be null
     */
    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist.
     *
     * @param playlist the playlist, may be null
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Returns the track at a position.
     *
     * @param position the position
     * @return the track, or null when there is none
     */
    public Object getItem(int position) {
        return (null != playlist) ? playlist.getTrack(position) : null;
    }

    @Override
    public int getItemCount() {
        return (null != playlist) ? playlist.getTrackCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.audio_track_row, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getTrack(position);
        holder.titleView.setText(item.toString());
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (current) {
            holder.titleView.setBackgroundColor(ContextCompat.getColor(context, R.color.current_track));
        }
        else {
            holder.titleView.setBackground(holder.defaultBackground);
        }
    }

    /**
     * Holds a row's views and passes its taps and long presses on.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView titleView;
        final Drawable defaultBackground;

        /**
         * Creates the holder for a row.
         *
         * @param view the row
         */
        TrackViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.track_row_title);
            defaultBackground = titleView.getBackground();
            view.setOnClickListener(this);
            // A long press opens the window's context menu, whose items reach the activity.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (null != clickListener) {
                clickListener.onTrackClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (null != contextMenuListener) {
                contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
