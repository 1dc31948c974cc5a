/*
 * Shows one album's tracks in a single full-screen list fragment. The Album comes from the
 * starting intent, not from fragment arguments. The fragment is added only on a fresh start, so
 * after recreation the restored one is reused. All tracks arrive in one MusicLoader request.
 */
package com.example.freemusicarchive.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.example.freemusicarchive.adapters.TrackAdapter;
import com.example.freemusicarchive.api.MusicLoader;
import com.example.freemusicarchive.fragment.BaseListFragment;
import com.example.freemusicarchive.model.Album;
import com.example.freemusicarchive.model.Track;

/**
 * The tracks of the album in the "album" extra.
 */
public class AlbumActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new AlbumTracksFragment()).commit();
        }
    }

    public static class AlbumTracksFragment extends BaseListFragment<Track> {
        /**
         * Read anew from the activity's intent on every call; the starting intent must carry an
         * Album under "album", since getTitle uses it directly.
         */
        private Album getAlbum() {
            return (Album) getActivity().getIntent().getSerializableExtra("album");
        }

        @Override
        public String getTitle() {
            return getAlbum().getTitle();
        }

        /**
         * An album's tracks come in one request, so the page is not passed on.
         */
        @Override
        public void loadPage(int page) {
            // Set before the request starts; ListsTest waits for it to turn false as the sign that
            // a load has ended.
            loading = true;
            MusicLoader.loadAlbumTracks(this, getAlbum());
            // swipeRefreshLayout may still be null when this runs, so the spinner is started only
            // once the layout exists.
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
            // Unlike the paged genre and search lists, the adapter gets only items, not the
            // fragment as well.
            return new TrackAdapter(items);
        }
    }
}
