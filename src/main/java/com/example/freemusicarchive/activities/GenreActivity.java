/*
 * Shows a genre's tracks in one full-screen list fragment, with the Genre read from the starting
 * intent. The fragment is added only on a fresh start. Unlike the album and artist screens, each
 * page number from BaseListFragment goes to MusicLoader, so the list grows page by page.
 */
package com.example.freemusicarchive.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.example.freemusicarchive.adapters.TrackAdapter;
import com.example.freemusicarchive.api.MusicLoader;
import com.example.freemusicarchive.fragment.BaseListFragment;
import com.example.freemusicarchive.model.Genre;
import com.example.freemusicarchive.model.Track;

/**
 * The tracks of the genre in the "genre" extra, page after page.
 */
public class GenreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new GenreTracksFragment()).commit();
        }
    }

    public static class GenreTracksFragment extends BaseListFragment<Track> {
        /**
         * Needs a Genre under "genre" in the starting intent; it is read again on each call.
         */
        private Genre getGenre() {
            return (Genre) getActivity().getIntent().getSerializableExtra("genre");
        }

        @Override
        public String getTitle() {
            return getGenre().getTitle();
        }

        @Override
        public void loadPage(int page) {
            loading = true;
            // The page given by BaseListFragment is passed straight through, so each call asks for
            // exactly that page.
            MusicLoader.loadGenreTracks(this, getGenre(), page);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        public RecyclerView.LayoutManager createLayoutManager() {
            return new LinearLayoutManager(getActivity());
        }

        @Override
        public RecyclerView.Adapter createAdapter() {
            // The fragment goes to the adapter along with items, as in SearchFragment, the other
            // paged list.
            return new TrackAdapter(this, items);
        }
    }
}
