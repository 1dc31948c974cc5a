/*
 * Binds a list of albums into rows that show the cover, title and artist, and opens the album
 * screen when a row is tapped. The adapter keeps a reference to the caller's list rather than a
 * copy, so the caller appends new albums to that list and must notify the adapter. While rows near
 * the end are bound, it asks the listener for more data, which gives endless scrolling.
 */
package com.example.freemusicarchive.adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.example.freemusicarchive.Application;
import com.example.freemusicarchive.activities.AlbumActivity;
import com.example.freemusicarchive.model.Album;
import com.example.freemusicarchive.util.LoadMoreListener;

import java.io.Serializable;
import java.util.List;

import ss.download.lagu.free.music.R;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {

    private LoadMoreListener listener;
    private List<Album> albums;

    public AlbumAdapter(LoadMoreListener listener, List<Album> albums) {
        this.listener = listener;
        this.albums = albums;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_list_item, parent, false);

        return new AlbumViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        // A null or empty image path skips Picasso, which rejects an empty path. Setting the
        // fallback explicitly also replaces the cover left behind when a row is recycled.
        if ( albums.get(position).getImageFile() != null && !albums.get(position).getImageFile().isEmpty() ) {
            Picasso.with(Application.getAppContext())
                    .load(albums.get(position).getImageFile())
                    .placeholder(R.drawable.album_no_cover)
                    .error(R.drawable.album_no_cover)
                    .into(holder.coverView);
        } else {
            holder.coverView.setImageResource(R.drawable.album_no_cover);
        }

        holder.titleView.setText(albums.get(position).getTitle());
        holder.artistView.setText(albums.get(position).getArtistName());

        // This fires for each of the last nine positions. With 30 albums, binding positions 21 to
        // 29 each calls onLoadMore, so the listener must ignore repeated calls while a load is in
        // progress. With fewer than 10 albums, every position triggers it.
        if ( position > albums.size() - 10 )
            listener.onLoadMore();
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }


    /**
     * Declared as an inner class so that onClick reads the adapter's current list at tap time.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView coverView;
        private TextView titleView;
        private TextView artistView;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.album_image);
            titleView = (TextView) itemView.findViewById(R.id.album_title);
            artistView = (TextView) itemView.findViewById(R.id.artist_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), AlbumActivity.class);
            // Sent under the key "album". The cast only works if Album implements Serializable;
            // otherwise it fails with ClassCastException when the row is tapped.
            intent.putExtra("album", (Serializable) albums.get(getAdapterPosition()));
            v.getContext().startActivity(intent);
        }
    }
}
