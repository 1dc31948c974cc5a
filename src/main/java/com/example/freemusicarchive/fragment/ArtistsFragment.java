/*
 * Lists artists in a grid through MusicLoader.loadArtists, passing the page number so later pages
 * can follow. The grid has three columns in landscape and two in portrait. Spinner, error panels
 * and the shared items list come from BaseListFragment.
 */
package com.example.freemusicarchive.fragment;

import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.example.freemusicarchive.adapters.ArtistAdapter;
import com.example.freemusicarchive.api.MusicLoader;
import com.example.freemusicarchive.model.Artist;

public class ArtistsFragment extends BaseListFragment<Artist> {
    @Override
    public String getTitle() {
        return "Artists";
    }

    @Override
    public void loadPage(int page) {
        // Raised first so onLoadMore will not start a second request while this one is pending.
        loading = true;
        MusicLoader.loadArtists(this, page);
        // Null when called from onCreate, since the view is built later in onCreateView.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        int spans = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        return new GridLayoutManager(getActivity(), spans);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new ArtistAdapter(this, items);
    }
}
