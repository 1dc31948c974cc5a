/*
 * Shows a list of artists, each with a picture and a name, and opens the artist screen for the row
 * that is tapped. The list belongs to the caller and is read live, so appended items appear once
 * the adapter is notified. Binding any row near the end of the list asks the listener to fetch the
 * next page.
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
import com.example.freemusicarchive.activities.ArtistActivity;
import com.example.freemusicarchive.model.Artist;
import com.example.freemusicarchive.util.LoadMoreListener;

import java.io.Serializable;
import java.util.List;

import ss.download.lagu.free.music.R;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> {

    private LoadMoreListener listener;
    private List<Artist> artists;

    public ArtistAdapter(LoadMoreListener listener, List<Artist> artists) {
        this.listener = listener;
        this.artists = artists;
    }

    @Override
    public ArtistAdapter.ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.artist_list_item, parent, false);

        return new ArtistAdapter.ArtistViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ArtistAdapter.ArtistViewHolder holder, int position) {
        // A null or empty path goes straight to the fallback picture, because Picasso does not
        // accept an empty path. The fallback also clears any image a recycled row still holds.
        if ( artists.get(position).getImageFile() != null && !artists.get(position).getImageFile().isEmpty() ) {
            Picasso.with(Application.getAppContext())
                    .load(artists.get(position).getImageFile())
                    .placeholder(R.drawable.artist_no_cover)
                    .error(R.drawable.artist_no_cover)
                    .into(holder.imageView);
        } else {
            holder.imageView.setImageResource(R.drawable.artist_no_cover);
        }

        holder.nameView.setText(artists.get(position).getName());

        // This triggers for positions greater than size minus 10. With 50 artists, that means
        // positions 41 to 49, so several calls can arrive for one page and the listener has to
        // deduplicate them.
        if ( position > artists.size() - 10 )
            listener.onLoadMore();
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    public class ArtistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView imageView;
        private TextView nameView;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.artist_image);
            nameView = (TextView) itemView.findViewById(R.id.artist_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), ArtistActivity.class);
            // The receiving activity reads the artist under the key "artist". Artist must be
            // Serializable for this cast to succeed.
            intent.putExtra("artist", (Serializable) artists.get(getAdapterPosition()));
            v.getContext().startActivity(intent);
        }
    }
}
