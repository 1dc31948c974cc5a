/*
 * Base for the list screens: it keeps one growing items list, lets each subclass start page
 * requests, and receives the results as a MusicLoader.LoadCallback. onCreate requests page 1
 * before any view exists, so the views may be built after the request starts. onCreateView then
 * builds the spinner, two error panels and the RecyclerView from the subclass's layout manager and
 * adapter, and onLoaded appends each page and refreshes the adapter. The loading flag and pageInfo
 * gate onLoadMore, so no further page is requested while one is pending or past the last page.
 */
package com.example.freemusicarchive.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.example.freemusicarchive.api.MusicLoader;
import com.example.freemusicarchive.api.ResultInfo;
import com.example.freemusicarchive.util.LoadMoreListener;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

import ss.download.lagu.free.music.R;

public abstract class BaseListFragment<T> extends Fragment implements MusicLoader.LoadCallback<T>, LoadMoreListener {
    private View searchErrorContainer;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Paging data from the latest successful load; while it is null, onLoadMore does nothing.
     */
    public ResultInfo pageInfo;
    /**
     * Handed to createAdapter; this class only ever appends to it.
     */
    public List<T> items = new ArrayList<>();
    /**
     * True from a subclass's loadPage until onLoaded or onError; the posted spinner task and
     * onLoadMore both read it.
     */
    public boolean loading = false;
    public View errorContainer;
    public RecyclerView.LayoutManager layoutManager;
    public RecyclerView.Adapter adapter;

    public abstract String getTitle();

    public abstract void loadPage(int page);

    public abstract RecyclerView.LayoutManager createLayoutManager();

    public abstract RecyclerView.Adapter createAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, which is why subclasses null-check swipeRefreshLayout in
        // loadPage.
        loadPage(1);
    }

    @Override
    public void onLoaded(List<T> items, ResultInfo pageInfo) {
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        this.pageInfo = pageInfo;
        // Appends rather than replaces, so a page from onLoadMore extends what is already shown.
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
        // A successful load that still leaves the list empty shows the no-results panel instead of
        // the network error panel.
        if (this.items.isEmpty()) {
            searchErrorContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onError() {
        swipeRefreshLayout.setRefreshing(false);
        loading = false;
        // A failed later page stays silent while items are on screen.
        if (items.isEmpty()) {
            errorContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoadMore() {
        // Example: page 2 of 5 with no load pending requests page 3; page 5 of 5 does nothing.
        if (!loading && pageInfo != null && pageInfo.getPage() < pageInfo.getTotalPages()) {
            loadPage(pageInfo.getPage() + 1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());

        View rootView = inflater.inflate(R.layout.fragment_most_recent, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Pull-to-refresh is turned off; the layout only shows progress.
        swipeRefreshLayout.setEnabled(false);
        // Posted so the spinner starts after the view is attached. A direct call here may not show
        // it. It goes on only while the page is still loading, since the answer may come first.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(loading);
            }
        });
        ((ImageView) rootView.findViewById(R.id.error_icon)).setImageDrawable(
                new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_cloud_off)
                        .color(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                        .sizeDp(128));
        errorContainer = rootView.findViewById(R.id.error_container);
        // Either panel is visible only while items is empty, so the page 1 reload starts from an
        // empty list.
        errorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorContainer.setVisibility(View.GONE);
                searchErrorContainer.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(true);
                loadPage(1);
            }
        });
        ((ImageView) rootView.findViewById(R.id.search_error_icon)).setImageDrawable(
                new IconicsDrawable(getContext(), GoogleMaterial.Icon.gmd_youtube_searched_for)
                        .color(ContextCompat.getColor(getContext(), R.color.colorPrimary))
                        .sizeDp(128));
        searchErrorContainer = rootView.findViewById(R.id.search_error_container);
        searchErrorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorContainer.setVisibility(View.GONE);
                searchErrorContainer.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(true);
                loadPage(1);
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        layoutManager = createLayoutManager();
        recyclerView.setLayoutManager(layoutManager);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int landscapeMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            recyclerView.setPadding(landscapeMargin, 0, landscapeMargin, 0);
        }
        // Built after the layout manager is set; it is given items, and onLoaded reports appends
        // through notifyDataSetChanged.
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    /**
     * Applies the same rules as onCreateView and the grid subclasses when the view outlives an
     * orientation change: side padding and 3 columns in landscape, no padding and 2 columns
     * otherwise. A linear layout only gets the padding.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int landscapeMargin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            recyclerView.setPadding(landscapeMargin, 0, landscapeMargin, 0);
            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).setSpanCount(3);
            }
        } else {
            recyclerView.setPadding(0, 0, 0, 0);
            if (layoutManager instanceof GridLayoutManager) {
                ((GridLayoutManager) layoutManager).setSpanCount(2);
            }
        }
    }
}
