/*
 * Hosts every list in android.R.id.content through showFragment. Each menu item and each search
 * submit swaps in a new fragment instance, so a list shown again starts with fresh state instead
 * of the earlier instance.
 */
package com.example.freemusicarchive;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;

import com.example.freemusicarchive.fragment.AlbumsFragment;
import com.example.freemusicarchive.fragment.ArtistsFragment;
import com.example.freemusicarchive.fragment.FeaturedFragment;
import com.example.freemusicarchive.fragment.GenresFragment;
import com.example.freemusicarchive.fragment.InterestingFragment;
import com.example.freemusicarchive.fragment.RecentFragment;
import com.example.freemusicarchive.fragment.SearchFragment;
import com.example.freemusicarchive.fragment.TracksFragment;

import ss.download.lagu.free.music.R;

/**
 * The launcher. One list at a time fills the content view; the options menu switches lists and
 * searches tracks.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app opens on the Recent list. A recreated activity keeps the list it had.
        if (savedInstanceState == null) {
            showFragment(new RecentFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu must contain action_search with a SearchView as its action view, or
        // the cast on the next line fails.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // Only a submit acts; onQueryTextChange returns false, so typing keeps SearchView's
        // default behaviour.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Each submit builds a new SearchFragment for the query; returning false lets the
                // SearchView go on with its default submit handling.
                showFragment(SearchFragment.newInstance(query));
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        // Returning true makes the menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each listed id shows a new instance of its list, even when that list is already on
        // screen, and reports the item as handled.
        switch (item.getItemId()) {
            case R.id.action_recent:
                showFragment(new RecentFragment());
                return true;
            case R.id.action_featured:
                showFragment(new FeaturedFragment());
                return true;
            case R.id.action_interesting:
                showFragment(new InterestingFragment());
                return true;
            case R.id.action_tracks:
                showFragment(new TracksFragment());
                return true;
            case R.id.action_artists:
                showFragment(new ArtistsFragment());
                return true;
            case R.id.action_albums:
                showFragment(new AlbumsFragment());
                return true;
            case R.id.action_genres:
                showFragment(new GenresFragment());
                return true;
        }
        // Ids not listed above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void showFragment(Fragment fragment) {
        // replace() removes whatever fragment the content view holds, and with no back stack
        // entry, Back leaves the activity instead of returning to the previous list; commit()
        // schedules the change rather than applying it at once.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }
}
