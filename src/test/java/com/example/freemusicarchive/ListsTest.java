/*
 * Checks each list MainActivity can show against the API server that WithApi provides. The tests
 * cover titles, counts, filtering, order, paging, search, the two error views and the landscape
 * grid. openList, loaded, names, recycler and waitFor are inherited helpers. Assertions read the
 * fragment's items, loading flag, pageInfo and swipeRefreshLayout directly.
 */
package com.example.freemusicarchive;

import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.example.freemusicarchive.fragment.BaseListFragment;
import com.example.freemusicarchive.model.Album;
import com.example.freemusicarchive.model.Artist;
import com.example.freemusicarchive.model.Genre;
import com.example.freemusicarchive.model.Track;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import fmastub.FmaApiStub;
import ss.download.lagu.free.music.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends WithApi {

    @Test
    public void opensOnRecentTracksOfTheLastMonthNewestFirst() {
        MainActivity activity = openList(0);
        BaseListFragment<Track> list = loaded(activity);
        assertEquals("Recent", activity.getSupportActionBar().getTitle());
        List<String> titles = names(list, Track::getTitle);
        // 14 commercial tracks from 10/29 to 11/29; the non-commercial "Velvet Window" is left out
        assertEquals(14, titles.size());
        assertEquals("Paper Garden", titles.get(0));
        assertEquals("Velvet Orbit", titles.get(13));
        // The adapter count matches the loaded items, and at least one row was laid out.
        assertEquals(14, recycler(activity).getAdapter().getItemCount());
        assertTrue(recycler(activity).getChildCount() > 0);
        // The refresh spinner that loadPage started is off again once the page has arrived.
        assertFalse(list.swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void featuredAndInterestingLeaveOutNonCommercialTracks() {
        // Each list is opened in an activity of its own; both keep 9 tracks once the
        // non-commercial one is dropped.
        BaseListFragment<Track> featured = loaded(openList(R.id.action_featured));
        assertEquals("Featured", featured.getTitle());
        assertEquals(9, featured.items.size());
        assertFalse(names(featured, Track::getTitle).contains("Silver Echo"));
        BaseListFragment<Track> interesting = loaded(openList(R.id.action_interesting));
        assertEquals("Interesting", interesting.getTitle());
        assertEquals(9, interesting.items.size());
        assertFalse(names(interesting, Track::getTitle).contains("Hollow Ember"));
    }

    @Test
    public void tracksLoadTheNextPageWhenScrolledToTheEnd() {
        MainActivity activity = openList(R.id.action_tracks);
        BaseListFragment<Track> list = loaded(activity);
        // A page holds 20 tracks, and pageInfo counts from 1.
        assertEquals(20, list.items.size());
        assertEquals(1, list.pageInfo.getPage());
        // Scrolling to position 19 binds the last row, which makes the adapter ask for the next
        // page through LoadMoreListener.
        recycler(activity).scrollToPosition(19);
        waitFor(() -> list.items.size() == 40);
        assertEquals(2, list.pageInfo.getPage());
        // The first item is unchanged, so page 2 was appended after page 1 instead of replacing
        // it.
        assertEquals("Silver Tide", list.items.get(0).getTitle());
    }

    @Test
    public void artistsAndAlbumsWithoutTracksAreNotListed() {
        BaseListFragment<Artist> artists = loaded(openList(R.id.action_artists));
        List<String> names = names(artists, Artist::getName);
        assertEquals(9, names.size());
        assertTrue(names.contains("Anonymous Tapes"));
        assertFalse(names.contains("Empty Room"));
        BaseListFragment<Album> albums = loaded(openList(R.id.action_albums));
        List<String> titles = names(albums, Album::getTitle);
        assertEquals(7, titles.size());
        assertFalse(titles.contains("Unreleased"));

        // A page past the end holds nothing, and still answers
        artists.loadPage(2);
        albums.loadPage(2);
        // loading turning false shows that an empty page still ends the load, and the counts show
        // nothing was added.
        waitFor(() -> !artists.loading && !albums.loading);
        assertEquals(9, artists.items.size());
        assertEquals(7, albums.items.size());
    }

    @Test
    public void genreCardsHaveTheirGenresColour() {
        MainActivity activity = openList(R.id.action_genres);
        BaseListFragment<Genre> list = loaded(activity);
        assertEquals(6, list.items.size());
        CardView first = (CardView) recycler(activity).getChildAt(0);
        // getDefaultColor reads the card background's colour for the normal state.
        assertEquals(Color.parseColor("#C62828"), first.getCardBackgroundColor().getDefaultColor());
        assertEquals("Rock", ((android.widget.TextView) first.findViewById(R.id.title)).getText().toString());
    }

    private static BaseListFragment<Track> search(MainActivity activity, String query) {
        // The support action bar's Toolbar holds the inflated menu, so its SearchView is found
        // there.
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        ((SearchView) bar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, true);
        return loaded(activity);
    }

    @Test
    public void searchListsHitsOrRetriesWithOneCharacter() {
        MainActivity activity = openList(0);
        BaseListFragment<Track> hits = search(activity, "lantern");
        // SearchFragment uses the query itself as the title.
        assertEquals("lantern", activity.getSupportActionBar().getTitle());
        assertEquals(4, hits.items.size());
        for (String title : names(hits, Track::getTitle)) {
            assertTrue(title, title.endsWith("Lantern"));
        }
        // No title, artist or album holds "eao", but each of its characters is in some
        BaseListFragment<Track> retried = search(activity, "eao");
        // Any result at all shows the retry ran, since the whole query matches nothing.
        assertFalse(retried.items.isEmpty());
    }

    @Test
    public void emptyResultShowsTheSearchErrorViewAndATapRetries() {
        MainActivity activity = openList(0);
        BaseListFragment<Track> list = search(activity, "zzz");
        View empty = activity.findViewById(R.id.search_error_container);
        // With no hit for "zzz", search_error_container is shown.
        assertEquals(View.VISIBLE, empty.getVisibility());
        empty.performClick();
        assertEquals(View.GONE, empty.getVisibility());
        // The tap hides the view and starts a new load at once, before any answer arrives.
        assertTrue(list.loading);
        waitFor(() -> !list.loading);
        // idle() runs the main-thread work queued when the load ended, so the view is checked
        // after it was updated.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void failedLoadShowsTheErrorViewAndATapLoadsAgain() throws Exception {
        // The port is everything after the URL's last colon, so a URL ending in ":5000" gives
        // "5000"; the URL must end with its port.
        int port = Integer.parseInt(api.getUrl().replaceAll(".*:", ""));
        // Stopping the server first makes the initial Recent load fail.
        api.stop();
        MainActivity activity = openList(0);
        View error = activity.findViewById(R.id.error_container);
        assertEquals(View.VISIBLE, error.getVisibility());
        BaseListFragment<Track> list = loaded(activity);
        assertTrue(list.items.isEmpty());
        // Restarted on the same port, because the app already holds this URL.
        api = new FmaApiStub(port);
        error.performClick();
        // The tap hides the error view and loads the list again.
        assertEquals(View.GONE, error.getVisibility());
        waitFor(() -> !list.loading);
        // The retry brings back all 14 Recent tracks.
        assertEquals(14, list.items.size());
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridsHaveThreeColumnsAndSidePadding() {
        MainActivity activity = openList(R.id.action_albums);
        // The albums list uses a GridLayoutManager, which has 3 columns in landscape.
        assertEquals(3, ((GridLayoutManager) recycler(activity).getLayoutManager()).getSpanCount());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin),
                recycler(activity).getPaddingLeft());
    }
}
