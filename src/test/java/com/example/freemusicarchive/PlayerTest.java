/*
 * Drives the track dialog that a row of MainActivity's Tracks list opens, against the local API
 * server that WithApi starts. Each test taps a row, keeps the newest MaterialDialog, and checks
 * one area: its texts and images, playback, audio focus, the track menu, the licence link,
 * downloading, or how often the interstitial shows. The TrackPlayer is reached from outside:
 * player() takes it as the listener of the last audio-focus request the shadow AudioManager saw,
 * and mediaPlayer() reads its private mediaPlayer field by reflection. Playback moves with
 * main-looper time, which the tests advance through idle, idleFor and waitFor.
 */
package com.example.freemusicarchive;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.example.freemusicarchive.util.TrackPlayer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import ss.download.lagu.free.music.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends WithApi {
    /**
     * Made on the first tapTrack of a test and reused by later taps, so one test's dialogs share
     * one activity and its AudioManager.
     */
    private MainActivity activity;
    /**
     * The dialog the latest tapTrack opened; view() searches it and closeDialog dismisses it after
     * each test.
     */
    private MaterialDialog dialog;

    /** Taps a row of the Tracks list (0: all addresses; 2: no track or artist page; 3: no licence). */
    private void tapTrack(int row) {
        // Only the first tap of a test builds the launcher on the Tracks list; later taps land in
        // the same list.
        if (activity == null) {
            activity = openList(R.id.action_tracks);
        }
        tapRow(activity, row);
        // The newest dialog Robolectric recorded is taken as the one this tap opened; a tap that
        // opened no MaterialDialog fails here.
        dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    @After
    public void closeDialog() {
        // A player left playing would hold the AsyncTask executor for the next test
        if (dialog != null) {
            dialog.dismiss();
            // Idling runs what the dismissal queued on the main looper before the test ends.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Searches only the current dialog's custom view, so a tapTrack must come first; the result is
     * cast to whatever view type the caller assigns.
     */
    private <V extends View> V view(int id) {
        return dialog.getCustomView().findViewById(id);
    }

    /**
     * getDeclaredField finds only fields declared on that exact class, not inherited ones; a null
     * owner reads a static field, as the interstitial test does.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private TrackPlayer player() {
        // The tests call this only after a play tap, so the last focus request is the dialog's
        // TrackPlayer; any later request would be the one returned.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return (TrackPlayer) shadowOf(audio).getLastAudioFocusRequest().listener;
    }

    private MediaPlayer mediaPlayer() throws Exception {
        // Null once a full focus loss releases the player, and a new instance after the next play
        // tap, so callers read it again unless they mean to check the released one.
        return (MediaPlayer) field(player(), TrackPlayer.class, "mediaPlayer");
    }

    /** Taps the first track, which the phone's player stand-in plays for that long; returns the play button. */
    private ImageView tapTrackOfSeconds(int seconds, int preparationMillis) {
        // The key must equal the URL the player streams, the server's address plus
        // /file/music/track-1.mp3 for the first row. MediaInfo is in milliseconds, so 100 seconds
        // gives 100000; a negative preparation delay leaves preparation unfinished, which the
        // failure test uses.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(api.getUrl() + "/file/music/track-1.mp3"),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, preparationMillis));
        tapTrack(0);
        return view(R.id.player_play_button);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void dialogShowsTheTrackAndTheLicenceImageFromTheApi() {
        tapTrack(0);
        assertEquals("Silver Tide", ((TextView) view(R.id.player_track_title)).getText().toString());
        assertEquals("Blue Harbor", ((TextView) view(R.id.player_track_artist)).getText().toString());
        assertEquals("03:13", ((TextView) view(R.id.player_track_duration)).getText().toString());
        assertEquals("256 kbps", ((TextView) view(R.id.player_track_bitrate)).getText().toString());
        // The stand-in's images are 16 pixels square; the placeholders are larger
        ImageView cover = view(R.id.player_album_cover);
        waitFor(() -> cover.getDrawable().getIntrinsicWidth() == 16);
        ImageView licence = view(R.id.license_image);
        // Ion fetches an image view's image once the screen draws it
        licence.draw(new Canvas(Bitmap.createBitmap(80, 30, Bitmap.Config.ARGB_8888)));
        // The null check comes first because the licence view may hold no image until the fetch
        // answers.
        waitFor(() -> licence.getDrawable() != null && licence.getDrawable().getIntrinsicWidth() == 16);
    }

    @Test
    public void playsPausesResumesSeeksAndResetsAtTheEnd() throws Exception {
        // A 100-second track that needs 500 ms of looper time to prepare.
        ImageView play = tapTrackOfSeconds(100, 500);
        AppCompatSeekBar seekBar = view(R.id.player_seek_bar);
        assertFalse(seekBar.isEnabled());
        // The tap shows the toast and marks the button at once, but the player starts only after
        // preparation; waitFor advances those 500 ms.
        play.performClick();
        assertEquals("Buffering…", toast());
        assertTrue(play.isSelected());
        assertFalse(mediaPlayer().isPlaying());
        waitFor(seekBar::isEnabled);
        assertTrue(mediaPlayer().isPlaying());
        // Twenty seconds of playback; the bar counts seconds, so its progress reaches at least 20
        // once the posted updates run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> seekBar.getProgress() >= 20);

        // Pausing clears the button, stops the player and disables the bar; the next tap resumes
        // playback at once, with no waitFor.
        play.performClick();
        assertFalse(play.isSelected());
        assertFalse(mediaPlayer().isPlaying());
        assertFalse(seekBar.isEnabled());
        play.performClick();
        assertTrue(play.isSelected());
        assertTrue(mediaPlayer().isPlaying());

        // Called directly as if the user dragged to 50 (fromUser true); after the looper runs, the
        // bar's 50 seconds are a position of 50000 ms.
        player().onProgressChanged(seekBar, 50, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50000, mediaPlayer().getCurrentPosition());
        // From 50 s, 51 more seconds pass the 100-second end (50 + 51 = 101), so completion clears
        // the button, resets the bar to 0 and disables it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        waitFor(() -> !play.isSelected());
        assertEquals(0, seekBar.getProgress());
        assertFalse(seekBar.isEnabled());
    }

    @Test
    public void aStreamThatFailsToPrepareIsPreparedAgainOnTheNextTap() throws Exception {
        // The connection drops while the stream prepares, so the phone's player reports an error
        ImageView play = tapTrackOfSeconds(100, -1);
        // With the negative delay this tap leaves the stream preparing, so only the error below
        // ends it.
        play.performClick();
        // invokeErrorListener calls the error listener the app set, as a dropped connection would;
        // the button then shows not playing.
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertFalse(play.isSelected());
        // Back again
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(api.getUrl() + "/file/music/track-1.mp3"),
                new ShadowMediaPlayer.MediaInfo(100000, 0));
        // The new info for the same URL has no delay, so the bar enables only if this tap prepares
        // the stream again.
        play.performClick();
        waitFor(() -> view(R.id.player_seek_bar).isEnabled());
        assertTrue(mediaPlayer().isPlaying());
    }

    @Test
    public void answersAudioFocusChangesAndReleasesWhenClosed() throws Exception {
        ImageView play = tapTrackOfSeconds(100, 0);
        play.performClick();
        // Focus back while the stream prepares starts nothing yet; a phone's player fails such a start
        shadowOf(mediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Sent while the stream still prepares; under EMULATE an early start would take the error
        // path, so the bar enabling below shows the gain started nothing too soon.
        player().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        waitFor(() -> view(R.id.player_seek_bar).isEnabled());
        // Kept in a local because a full loss nulls the field while the old instance must still be
        // checked.
        MediaPlayer mediaPlayer = mediaPlayer();
        assertTrue(mediaPlayer.isPlaying());

        // A transient loss pauses and the gain resumes the same player.
        player().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(mediaPlayer.isPlaying());
        player().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(mediaPlayer.isPlaying());
        // Ducking lowers the volume to 0.1 instead of pausing, and the gain restores 1.0; only the
        // left channel is checked.
        player().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(mediaPlayer).getLeftVolume(), 0.001f);
        player().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(mediaPlayer).getLeftVolume(), 0.001f);
        // A full loss releases the player: the field becomes null, the old instance is in END, and
        // the button shows not playing.
        player().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(mediaPlayer());
        assertFalse(play.isSelected());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());

        // A tap after a loss prepares a new player; closing the dialog releases it and the focus
        play.performClick();
        waitFor(() -> view(R.id.player_seek_bar).isEnabled());
        MediaPlayer second = mediaPlayer();
        // Taken before cancel, to compare with the listener whose focus the closing abandons.
        TrackPlayer player = player();
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The same TrackPlayer object, so the focus it gives up is the focus it asked for.
        assertSame(player, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    private void chooseFromTrackMenu(int position) {
        // The more button opens a popup whose content is a ListView; its rows exist only after the
        // looper lays them out, hence the idle before getChildAt. performItemClick gets the
        // position as both position and id.
        view(R.id.track_more_button).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        shadowOf(Looper.getMainLooper()).idle();
        menu.performItemClick(menu.getChildAt(position), position, position);
    }

    @Test
    public void trackMenuOpensTheArtistOrTrackPageOrSaysThereIsNone() {
        tapTrack(0);
        // Row 0 has both pages: item 0 opens the artist page and item 1 the track page, each as a
        // VIEW intent.
        chooseFromTrackMenu(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(api.getUrl() + "/artist/blue-harbor", intent.getDataString());
        chooseFromTrackMenu(1);
        assertEquals(api.getUrl() + "/track/1", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.dismiss();

        // Row 2 has neither page, so both items only show a toast.
        tapTrack(2);
        chooseFromTrackMenu(0);
        assertEquals("This artist has no web page", toast());
        chooseFromTrackMenu(1);
        assertEquals("This track has no web page", toast());
        // getNextStartedActivity consumes intents, and both earlier ones were taken, so null shows
        // that neither choice on row 2 started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void licenceImageOpensTheLicenceOrSaysItIsUnknown() {
        tapTrack(0);
        view(R.id.license_image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(api.getUrl() + "/license/by", intent.getDataString());
        dialog.dismiss();
        // Row 3 has no licence, so the tap shows a toast and starts nothing.
        tapTrack(3);
        view(R.id.license_image).performClick();
        assertEquals("The license of this track is unknown", toast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void downloadsThroughDownloadManagerOrItselfIntoTheMusicFolder() throws Exception {
        tapTrack(0);
        View download = view(R.id.player_download_button);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        // The file the app is expected to write: Music, then a "download lagu" folder, then the
        // track's file name.
        File track = new File(music, "download lagu/track-1.mp3");

        // Unmounted storage stops the download before any folder or request is made.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        download.performClick();
        assertEquals("Storage is not mounted, so the track can't be saved", toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A folder that can't be made: its name links to a path under a plain file
        File folder = new File(music, "download lagu");
        // createTempFile leaves a plain file in Music, and the link points at a child of that
        // file, which cannot be created, so making the folder through the link fails.
        Files.createSymbolicLink(folder.toPath(), new File(File.createTempFile("plain", ".file", music), "sub").toPath());
        download.performClick();
        assertEquals("The download folder could not be created", toast());
        assertEquals(0, shadowOf(manager).getRequestCount());
        // Deleting the link, not its target, lets the next tap create a real folder.
        Files.delete(folder.toPath());

        // With storage and folder ready, one request goes to DownloadManager with the server's
        // file URL and the expected destination; the shadow manager transfers nothing, so the file
        // stays absent.
        download.performClick();
        assertEquals("Download started", toast());
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals(api.getUrl() + "/file/music/track-1.mp3", shadowOf(request).getUri().toString());
        assertEquals(track.getPath(), shadowOf(request).getDestination().getPath());
        assertFalse(track.exists());

        // Without DownloadManager the app downloads the track itself; Cancel writes nothing
        ((ShadowContextImpl) Shadow.extract(activity.getBaseContext())).removeSystemService(Context.DOWNLOAD_SERVICE);
        download.performClick();
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Downloading", progress.getTitleView().getText().toString());
        // The negative button is Cancel; two looper seconds then let any started transfer settle
        // without writing the file.
        progress.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(track.exists());

        download.performClick();
        // The full download writes the server's 4096 bytes, hands the path to the media scanner
        // and closes the progress dialog.
        waitFor(() -> "Track downloaded".equals(toast()));
        assertEquals(4096, Files.size(track.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(track.getAbsolutePath()));
        assertFalse(((MaterialDialog) ShadowDialog.getLatestDialog()).isShowing());

        // A copy that fails, here onto a folder of the track's name, and a request that fails are errors
        Files.delete(track.toPath());
        // mkdir succeeds only because the file was just deleted; the copy then meets a folder
        // where the file should go.
        assertTrue(track.mkdir());
        download.performClick();
        waitFor(() -> "The download failed".equals(toast()));
        // With the server stopped, the request itself fails, and the progress dialog still closes.
        api.stop();
        download.performClick();
        assertEquals("Download started", toast());
        waitFor(() -> "The download failed".equals(toast()));
        assertFalse(((MaterialDialog) ShadowDialog.getLatestDialog()).isShowing());
    }

    @Test
    public void everyThirdTrackTapShowsTheInterstitialWhichIsThenReplaced() throws Exception {
        // adCounter is static, so it can carry over from earlier tests; it is set to 0 so the
        // count starts from a known value.
        Field counter = Application.class.getDeclaredField("adCounter");
        counter.setAccessible(true);
        counter.setInt(null, 0);
        Object first = field(null, Application.class, "interstitialAd");
        tapTrack(0);
        dialog.dismiss();
        tapTrack(1);
        dialog.dismiss();
        // Two taps leave the same interstitial in place.
        assertSame(first, field(null, Application.class, "interstitialAd"));
        // The third tap shows the ad, which is then replaced by a different one that is already
        // loaded.
        tapTrack(0);
        Object next = field(null, Application.class, "interstitialAd");
        assertNotSame(first, next);
        assertTrue(((com.google.android.gms.ads.InterstitialAd) next).isLoaded());
    }
}
