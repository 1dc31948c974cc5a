/*
 * Checks Track.fromJson and TrackAdapter without any server: a JSON track is parsed, bound into a
 * row, and the row's formatted texts are read back. It also checks that an hour in the duration is
 * kept and that a null required field drops the track.
 */
package com.example.freemusicarchive.adapters;

import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.example.freemusicarchive.model.Track;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import ss.download.lagu.free.music.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class TrackAdapterTest {

    /**
     * The object is left open so each test can add fields before the closing brace.
     */
    private static final String TRACK = "{\"track_id\": \"7\", \"track_title\": \"Night Drive\", \"track_image_file\": \"\","
            + " \"track_duration\": \"00:03:25\", \"track_bit_rate\": \"131072\", \"track_favorites\": \"12\","
            + " \"track_listens\": \"340\", \"track_date_created\": \"11/29/2026 01:44:00 PM\","
            + " \"track_file\": \"music/night-drive.mp3\", \"artist_id\": \"3\", \"artist_name\": \"Blue Harbor\"";

    @Test
    public void bindsAParsedTrackIntoItsRow() {
        Track track = Track.fromJson(JsonParser.parseString(TRACK + "}"));
        TrackAdapter adapter = new TrackAdapter(Collections.singletonList(track));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // A plain FrameLayout serves as the parent, and view type 0 is passed.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder((TrackAdapter.TrackViewHolder) holder, 0);
        assertEquals("Night Drive", text(holder, R.id.track_title));
        assertEquals("Blue Harbor", text(holder, R.id.track_artist));
        // 00:03:25 shows as 03:25, so a zero hour is dropped.
        assertEquals("03:25", text(holder, R.id.track_duration));
        // 131072 / 1024 = 128, so the bit rate shows in units of 1024 bits per second.
        assertEquals("128 kbps", text(holder, R.id.track_bitrate));
        assertEquals("12", text(holder, R.id.track_favourites));
        assertEquals("340", text(holder, R.id.track_listens));
    }

    @Test
    public void keepsAnHourAndDropsATrackWithANullRequiredField() {
        Track track = Track.fromJson(JsonParser.parseString(TRACK.replace("00:03:25", "01:02:03") + "}"));
        assertEquals("01:02:03", track.getDuration());
        // The appended track_listens repeats the key, and the parsed object keeps its null;
        // fromJson then returns null rather than throwing.
        assertNull(Track.fromJson(JsonParser.parseString(TRACK + ", \"track_listens\": null}")));
    }

    private static String text(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }
}
