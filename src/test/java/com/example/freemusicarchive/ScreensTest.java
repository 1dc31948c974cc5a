/*
 * Checks the album, artist and genre screens that the launcher's lists lead to. tap opens a list,
 * finds a row by name, taps it, and checks that the started intent names the screen class and
 * carries the tapped item as an extra. screen then builds that screen from the intent, waits for
 * its track list and checks the action bar title.
 */
package com.example.freemusicarchive;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.example.freemusicarchive.activities.AlbumActivity;
import com.example.freemusicarchive.activities.ArtistActivity;
import com.example.freemusicarchive.activities.GenreActivity;
import com.example.freemusicarchive.fragment.BaseListFragment;
import com.example.freemusicarchive.model.Album;
import com.example.freemusicarchive.model.Artist;
import com.example.freemusicarchive.model.Genre;
import com.example.freemusicarchive.model.Track;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.function.Function;

import ss.download.lagu.free.music.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends WithApi {

    /** Taps the row named so in a list of the launcher; returns the intent it started. */
    private static <T> Intent tap(int menuItem, Function<T, String> name, String wanted, Class<?> screen, String extra) {
        MainActivity activity = openList(menuItem);
        BaseListFragment<T> list = loaded(activity);
        // A name missing from the loaded page gives -1, and tapping that position cannot succeed.
        int position = names(list, name).indexOf(wanted);
        tapRow(activity, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // assertEquals compares the extra with the list's item through the model's equals.
        assertEquals(list.items.get(position), intent.getSerializableExtra(extra));
        return intent;
    }

    private static BaseListFragment<Track> screen(Class<? extends AppCompatActivity> screen, Intent intent, String title) {
        // setup takes the activity through create, start and resume with the intent, so it loads
        // with the item the tap put in.
        AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
        BaseListFragment<Track> list = loaded(activity);
        assertEquals(title, activity.getSupportActionBar().getTitle());
        return list;
    }

    @Test
    public void albumScreenListsThatAlbumsTracks() {
        Intent intent = tap(R.id.action_albums, Album::getTitle, "Harbor Lights", AlbumActivity.class, "album");
        BaseListFragment<Track> list = screen(AlbumActivity.class, intent, "Harbor Lights");
        assertEquals(Arrays.asList("Silver Tide", "Silver Lantern", "Hollow Orbit", "Velvet Cloud", "Paper Glass"),
                names(list, Track::getTitle));
    }

    @Test
    public void artistScreenListsThatArtistsCommercialTracks() {
        Intent intent = tap(R.id.action_artists, Artist::getName, "Anonymous Tapes", ArtistActivity.class, "artist");
        BaseListFragment<Track> list = screen(ArtistActivity.class, intent, "Anonymous Tapes");
        // The server drops tracks whose licence title contains "noncommercial" when asked with
        // commercial=true, so only these three remain.
        assertEquals(Arrays.asList("Silver River", "Velvet Echo", "Paper River"), names(list, Track::getTitle));
    }

    @Test
    public void genreScreenListsThatGenresTracksPageAfterPage() {
        Intent intent = tap(R.id.action_genres, Genre::getTitle, "Electronic", GenreActivity.class, "genre");
        BaseListFragment<Track> list = screen(GenreActivity.class, intent, "Electronic");
        // The first page is full at 20 rows, the server's largest page.
        assertEquals(20, list.items.size());
        assertEquals("Silver Signal", list.items.get(0).getTitle());
        // Scrolling to the last loaded row asks for the next page; 24 rows means page 2 added 4.
        list.recyclerView.scrollToPosition(19);
        waitFor(() -> list.items.size() == 24);
        assertEquals(2, list.pageInfo.getPage());
    }
}
