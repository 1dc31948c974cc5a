/*
 * Displays a fixed list of genres as coloured cards and opens the genre screen for the tapped
 * card. It has no load-more listener, so the list is never extended while scrolling.
 */
package com.example.freemusicarchive.adapters;

import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.freemusicarchive.activities.GenreActivity;
import com.example.freemusicarchive.model.Genre;

import java.io.Serializable;
import java.util.List;

import ss.download.lagu.free.music.R;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {

    private List<Genre> genres;

    public GenreAdapter(List<Genre> genres) {
        this.genres = genres;
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.genre_list_item, parent, false);

        return new GenreViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GenreViewHolder holder, int position) {
        holder.titleView.setText(genres.get(position).getTitle());
        // The value is used directly as a colour int, so getColor must return a packed ARGB
        // colour, not a resource id.
        holder.card.setCardBackgroundColor(genres.get(position).getColor());
    }

    @Override
    public int getItemCount() {
        return genres.size();
    }

    public class GenreViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public CardView card;
        public TextView titleView;

        public GenreViewHolder(View itemView) {
            super(itemView);
            // The root view of genre_list_item must itself be a CardView; otherwise this cast
            // throws when the row is created.
            card = (CardView) itemView;
            titleView = (TextView) itemView.findViewById(R.id.title);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(v.getContext(), GenreActivity.class);
            // Passed under the key "genre", which requires Genre to be Serializable.
            intent.putExtra("genre", (Serializable) genres.get(getAdapterPosition()));
            v.getContext().startActivity(intent);
        }
    }
}
