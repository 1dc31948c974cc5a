/*
 * Lists tracks matching a query kept in the fragment's arguments Bundle, so the query survives the
 * fragment being recreated. newInstance stores it, getTitle shows it as the title and loadPage
 * sends it to MusicLoader.searchTracks with each page.
 */
package com.example.freemusicarchive.fragment;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.example.freemusicarchive.adapters.TrackAdapter;
import com.example.freemusicarchive.api.MusicLoader;
import com.example.freemusicarchive.model.Track;

/**
 * Tracks found for the query in the arguments, page after page.
 */
public class SearchFragment extends BaseListFragment<Track> {

    /**
     * Create instances here rather than with the constructor, since getTitle and loadPage both
     * read "query" from the arguments.
     */
    public static SearchFragment newInstance(String query) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("query", query);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public String getTitle() {
        return getArguments().getString("query");
    }

    @Override
    public void loadPage(int page) {
        loading = true;
        MusicLoader.searchTracks(this, getArguments().getString("query"), page);
        // Still null for the call from onCreate, which runs before onCreateView.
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
        // Passing the fragment as well as items lets the adapter ask for further pages.
        return new TrackAdapter(this, items);
    }
}
