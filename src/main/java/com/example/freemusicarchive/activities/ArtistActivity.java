/*
 * Shows one artist's tracks in a single full-screen list fragment that reads the Artist from its
 * activity's starting intent. The fragment is added only when there is no saved state, so a
 * recreated activity keeps the restored one. A single MusicLoader request brings every track.
 */
package com.example.freemusicarchive.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.example.freemusicarchive.adapters.TrackAdapter;
import com.example.freemusicarchive.api.MusicLoader;
import com.example.freemusicarchive.fragment.BaseListFragment;
import com.example.freemusicarchive.model.Artist;
import com.example.freemusicarchive.model.Track;

/**
 * The tracks of the artist in the "artist" extra.
 */
public class ArtistActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new ArtistTracksFragment()).commit();
        }
    }

    public static class ArtistTracksFragment extends BaseListFragment<Track> {
        /**
         * Looked up from the intent each time it is needed; the starting intent must hold an
         * Artist under "artist", because getTitle calls getName on it.
         */
        private Artist getArtist() {
            return (Artist) getActivity().getIntent().getSerializableExtra("artist");
        }

        @Override
        public String getTitle() {
            return getArtist().getName();
        }

        /**
         * An artist's tracks come in one request, so the page is not passed on.
         */
        @Override
        public void loadPage(int page) {
            // Raised before the request so waiters such as ListsTest can tell the load is still
            // running.
            loading = true;
            MusicLoader.loadArtistTracks(this, getArtist());
            // The layout can still be null on an early call, so the spinner is only started when
            // it exists.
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
            // Only items goes to the adapter; the paged lists also pass the fragment.
            return new TrackAdapter(items);
        }
    }
}
