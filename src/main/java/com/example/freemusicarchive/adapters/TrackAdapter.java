/*
 * Lists tracks with their cover, title, artist, duration, bitrate and counts of favourites and
 * listens. Tapping a row opens a dialog whose custom view is driven by a TrackPlayer. Paging is
 * optional: when a listener is given, rows near the end of the list ask it for more tracks. Each
 * tap also counts toward the shared interstitial ad.
 */
package com.example.freemusicarchive.adapters;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.example.freemusicarchive.Application;
import com.example.freemusicarchive.model.Track;
import com.example.freemusicarchive.util.LoadMoreListener;
import com.example.freemusicarchive.util.TrackPlayer;

import java.util.List;

import ss.download.lagu.free.music.R;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    private LoadMoreListener listener;
    private List<Track> tracks;

    public TrackAdapter(LoadMoreListener listener, List<Track> tracks) {
        this.listener = listener;
        this.tracks = tracks;
    }

    /**
     * Leaves the listener null, for lists that never page. onBindViewHolder checks for null before
     * calling it.
     */
    public TrackAdapter(List<Track> tracks) {
        this.tracks = tracks;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_list_item, parent, false);

        return new TrackViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        if ( tracks.get(position).getImageFile() != null && !tracks.get(position).getImageFile().isEmpty() ) {
            Picasso.with(Application.getAppContext())
                    .load(tracks.get(position).getImageFile())
                    .placeholder(R.drawable.album_no_cover)
                    .error(R.drawable.album_no_cover)
                    .into(holder.coverView);
        } else {
            holder.coverView.setImageResource(R.drawable.album_no_cover);
        }

        holder.titleView.setText(tracks.get(position).getTitle());
        holder.artistView.setText(tracks.get(position).getArtistName());
        holder.durationView.setText(tracks.get(position).getDuration());
        // Divides by 1024 before adding the unit, so a bitrate of 131072 is shown as "128 kbps".
        holder.bitrateView.setText(tracks.get(position).getBitRate() / 1024 + " kbps");
        // Appending "" turns the number into text. Passing an int directly to setText would make
        // it look up a string resource with that id.
        holder.favouritesView.setText(tracks.get(position).getFavorites() + "");
        holder.listensView.setText(tracks.get(position).getListens() + "");

        // The null check supports the constructor without a listener. When a listener is present,
        // any of the last nine positions requests more tracks.
        if ( listener != null && position > tracks.size() - 10 )
            listener.onLoadMore();
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView coverView;
        public TextView titleView;
        public TextView artistView;
        public TextView durationView;
        public TextView bitrateView;
        public TextView favouritesView;
        public TextView listensView;

        public TrackViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.track_image);
            titleView = (TextView) itemView.findViewById(R.id.track_title);
            artistView = (TextView) itemView.findViewById(R.id.track_artist);
            durationView = (TextView) itemView.findViewById(R.id.track_duration);
            bitrateView = (TextView) itemView.findViewById(R.id.track_bitrate);
            favouritesView = (TextView) itemView.findViewById(R.id.track_favourites);
            listensView = (TextView) itemView.findViewById(R.id.track_listens);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A new dialog and player are built on every tap, so each opened dialog owns exactly
            // one TrackPlayer.
            MaterialDialog dialog = new MaterialDialog.Builder(v.getContext())
                    .customView(R.layout.player_dialog, false)
                    .build();

            final TrackPlayer player = new TrackPlayer(dialog.getCustomView(), tracks.get(getAdapterPosition()));

            // A cancelled dialog is also dismissed, so release can run twice for one dialog and
            // must tolerate a second call.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    player.release();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    player.release();
                }
            });

            dialog.show();

            // Called after the dialog is shown, so on the taps where the ad's counter allows it,
            // the interstitial appears on top of the player dialog.
            Application.showInterstitialAd();
        }
    }
}
