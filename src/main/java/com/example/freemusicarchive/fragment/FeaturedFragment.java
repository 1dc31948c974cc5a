/*
 * Lists the tracks from MusicLoader.loadFeaturedTracks in one vertical column, with loading state,
 * spinner and error panels from BaseListFragment.
 */
package com.example.freemusicarchive.fragment;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.example.freemusicarchive.adapters.TrackAdapter;
import com.example.freemusicarchive.api.MusicLoader;
import com.example.freemusicarchive.model.Track;

public class FeaturedFragment extends BaseListFragment<Track> {
    @Override
    public String getTitle() {
        return "Featured";
    }

    @Override
    public void loadPage(int page) {
        loading = true;
        // This request takes no page, so the page argument is not passed on.
        MusicLoader.loadFeaturedTracks(this);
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
        // Unlike TracksFragment, the adapter is given only the items, not this fragment.
        return new TrackAdapter(items);
    }
}
