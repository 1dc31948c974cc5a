/*
 * Shows genres from MusicLoader.loadGenres in a grid with three columns in landscape and two in
 * portrait. BaseListFragment supplies the spinner, error panels and items list.
 */
package com.example.freemusicarchive.fragment;

import android.content.res.Configuration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.example.freemusicarchive.adapters.GenreAdapter;
import com.example.freemusicarchive.api.MusicLoader;
import com.example.freemusicarchive.model.Genre;

public class GenresFragment extends BaseListFragment<Genre> {
    @Override
    public String getTitle() {
        return "Genres";
    }

    @Override
    public void loadPage(int page) {
        loading = true;
        // The genre request takes no page number, so the page argument goes unused.
        MusicLoader.loadGenres(this);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        // Same column rule that onConfigurationChanged applies later, so a rotation keeps the
        // layout consistent.
        int spans = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
        return new GridLayoutManager(getActivity(), spans);
    }

    @Override
    public RecyclerView.Adapter createAdapter() {
        return new GenreAdapter(items);
    }
}
