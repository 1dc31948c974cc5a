/*
 * Binds one Track to a player view: it fills the title, artist, duration, bitrate, cover and
 * license image, and wires the play, download, popup-menu and license clicks. Playback streams the
 * track's file URL through a MediaPlayer that is created on the first play click and prepared
 * asynchronously. onPrepared starts it unless the user paused in the meantime, then a
 * PlaybackProgressTask polls the position to move the seek bar while buffering updates fill its
 * secondary progress. The prepared and userPaused flags are shared by click handlers, player
 * callbacks and audio focus changes, and a permanent focus loss releases the player. Downloads are
 * queued with the system DownloadManager into Music/"download lagu", and an Ion download with a
 * progress dialog takes over when queueing throws.
 */
package com.example.freemusicarchive.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.future.ResponseFuture;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.example.freemusicarchive.Application;
import com.example.freemusicarchive.model.Track;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import ss.download.lagu.free.music.R;

/**
 * Manages media playback requests received through the track view.  This includes click and seek
 * bar events and audio focus real-time response.
 */
public class TrackPlayer implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Kept so release() can abandon the focus that the constructor requests.
     */
    private AudioManager audioManager;
    /**
     * Null before the first play click and again after an error or a permanent focus loss; the
     * play button uses null to choose between play() and resume().
     */
    private MediaPlayer mediaPlayer;
    private Track track;
    /**
     * True only between onPrepared and an AUDIOFOCUS_LOSS or an error. Start, pause and resume are
     * skipped while false.
     */
    private boolean prepared;
    /**
     * Set by pause, cleared by resume and by a permanent focus loss; it stops onPrepared and a
     * focus regain from starting playback the user paused.
     */
    private boolean userPaused;
    private ImageView playButton;
    private AppCompatSeekBar seekBar;
    private ImageView albumCover;
    private TextView titleView;
    private TextView artistView;
    private TextView durationView;
    private TextView bitrateView;
    private ImageView downloadButton;
    /**
     * Built once in the constructor and shown only for the Ion download; its cancel button cancels
     * downloadFuture.
     */
    private MaterialDialog downloadDialog;
    /**
     * Holds the latest Ion download so the dialog's cancel button can stop it; stays null while
     * only DownloadManager has been used.
     */
    private ResponseFuture<InputStream> downloadFuture = null;
    private ProgressCallback progressListener = new ProgressCallback() {
        @Override
        public void onProgress(long downloaded, long total) {
            // Turns bytes into a 0–100 value for a dialog built with a maximum of 100; e.g. 2,500
            // of 10,000 bytes gives 250,000 / 10,000 = 25. The multiply comes before the divide in
            // long arithmetic, so small fractions are not truncated to 0 before the int cast.
            downloadDialog.setProgress((int) ((downloaded * 100) / total));
        }
    };

    /**
     * The view must contain every id looked up below. Audio focus is requested at once, so focus
     * callbacks can arrive before any play click while mediaPlayer is still null, and each focus
     * branch checks for that.
     */
    public TrackPlayer(View view, Track track) {
        // Set initial state
        prepared = false;
        userPaused = false;

        // Get audio manager system service and request audio focus
        audioManager = (AudioManager)view.getContext()
                .getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Set track and content views
        this.track = track;
        albumCover = (ImageView) view.findViewById(R.id.player_album_cover);
        titleView = (TextView) view.findViewById(R.id.player_track_title);
        artistView = (TextView) view.findViewById(R.id.player_track_artist);
        durationView = (TextView) view.findViewById(R.id.player_track_duration);
        bitrateView = (TextView) view.findViewById(R.id.player_track_bitrate);
        seekBar = (AppCompatSeekBar) view.findViewById(R.id.player_seek_bar);
        // Every progress value in this class is a percentage: buffering percent, playback percent
        // and the seek target all use this 0–100 range.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(this);

        // Load album cover
        if (track.getImageFile() != null && !track.getImageFile().isEmpty())
            Picasso.with(view.getContext()).load(track.getImageFile()).placeholder(R.drawable.album_no_cover).error(R.drawable.album_no_cover).into(albumCover);

        // Set static track data
        titleView.setText(track.getTitle());
        artistView.setText(track.getArtistName());
        durationView.setText(track.getDuration());
        // Integer division drops the remainder; e.g. 327,680 / 1024 gives "320 kbps".
        bitrateView.setText(String.valueOf(track.getBitRate() / 1024) + " kbps");

        // Though the seekbar saves constantly its progress state, it is stateless across
        // view lifecycles (which can cause weird initialization at the view creation).
        // Therefore we need always perform a complete reset for the progress tracking.
        seekBar.setMax(100);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setEnabled(false);

        // Register for play button click events
        playButton = (ImageView) view.findViewById(R.id.player_play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A selected button means playing or waiting to play. When it is not selected, a
                // null player means nothing has been prepared, so play() builds one; otherwise
                // resume() restarts the existing player.
                if (playButton.isSelected()) pause();
                else {
                    if (mediaPlayer == null) play();
                    else resume();
                }
            }
        });

        // Register for download button click events
        downloadButton = (ImageView) view.findViewById(R.id.player_download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toast appears before downloadTrack checks storage, so a storage or folder
                // error toast can follow it.
                Toast.makeText(view.getContext(), R.string.download_started, Toast.LENGTH_LONG).show();
                downloadTrack(view.getContext());
            }
        });

        // Register for more (popup menu) button click events
        ImageView moreButton = (ImageView) view.findViewById(R.id.track_more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                PopupMenu popup = new PopupMenu(view.getContext(), view);
                popup.inflate(R.menu.track_popup_menu);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_visit_artist:
                                if (track.getArtistUrl() != null && !track.getArtistUrl().isEmpty()) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(track.getArtistUrl()));
                                    view.getContext().startActivity(browserIntent);
                                }
                                else Toast.makeText(view.getContext(), R.string.artist_no_url, Toast.LENGTH_LONG).show();
                                // Returning true marks the item as handled; any other menu id
                                // falls through to false.
                                return true;
                            case R.id.action_visit_track:
                                if (track.getUrl() != null && !track.getUrl().isEmpty()) {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(track.getUrl()));
                                    view.getContext().startActivity(browserIntent);
                                }
                                else Toast.makeText(view.getContext(), R.string.track_no_url, Toast.LENGTH_LONG).show();
                                return true;
                        }
                        return false;
                    }
                });

                popup.show();
            }
        });

        // Determinate dialog with a maximum of 100 that cannot be cancelled by outside input; its
        // negative button is the path that stops a running Ion download.
        downloadDialog = new MaterialDialog.Builder(view.getContext())
                .title(R.string.download_dialog_title)
                .content(R.string.download_dialog_content)
                .progress(false, 100)
                .cancelable(false)
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        if (downloadFuture != null)
                            downloadFuture.cancel();
                    }
                })
                .build();

        // Register for license image button click events
        ImageView licenseImage = (ImageView) view.findViewById(R.id.license_image);
        // Ion loads the license image into the view asynchronously.
        Ion.with(licenseImage).load(track.getLicenseImageFile());
        licenseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (track.getLicenseUrl() != null && !track.getLicenseUrl().isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(track.getLicenseUrl()));
                    view.getContext().startActivity(browserIntent);
                }
                else Toast.makeText(view.getContext(), R.string.unknown_license, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Returns early with a toast if external storage is not mounted or the target folder cannot be
     * created; otherwise it queues the file URL with DownloadManager, or on failure downloads it
     * with Ion and copies the stream itself.
     */
    private void downloadTrack(Context c) {
        if (!FileUtils.isExternalStorageMounted()) {
            Toast.makeText(c, R.string.unmount_sd_card, Toast.LENGTH_LONG).show();
            return;
        }

        // Create download destination folder
        final File folder = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "download lagu");
        // mkdirs runs only when the folder is missing; a false result means it still could not be
        // created, so nothing is queued.
        if (!folder.exists() && !folder.mkdirs()) {
            Toast.makeText(c, R.string.creating_folder_error, Toast.LENGTH_LONG).show();
            return;
        }

        // Create download request and queue it
        final DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        // Takes the last path segment as the file name; e.g. ".../tracks/song.mp3" gives
        // "song.mp3". With no slash, lastIndexOf returns -1 and the whole URL is used.
        final String fileName = track.getFileUrl().substring(track.getFileUrl().lastIndexOf("/") + 1);
        final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(track.getFileUrl()));
        request.allowScanningByMediaScanner();
        request.setVisibleInDownloadsUi(true);
        // The download may run over either mobile data or Wi‑Fi.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                DownloadManager.Request.NETWORK_WIFI);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC,
                "download lagu" + File.separator + fileName);
        request.setMimeType("audio/mp3");
        try {
            // An IllegalArgumentException or NullPointerException thrown here switches to the Ion
            // path below instead of failing.
            dm.enqueue(request);

        } catch (IllegalArgumentException | NullPointerException exc) {
            // Fall back to custom download manager
            exc.printStackTrace();

            // Setup and show download progress dialog
            downloadDialog.setProgress(0);
            // Progress is reset to 0 first because the same dialog instance is reused for each
            // fallback download.
            downloadDialog.show();

            // Start the download with progress reporting
            downloadFuture = Ion.with(c)
                    .load(track.getFileUrl())
                    .progress(progressListener)
                    .asInputStream();

            // Setup response callback
            downloadFuture.withResponse().setCallback(new FutureCallback<Response<InputStream>>() {
                @Override
                public void onCompleted(Exception exc, Response<InputStream> response) {
                    // After a cancel from the dialog, the callback does nothing, so no file is
                    // written and no toast appears.
                    if(!downloadFuture.isCancelled()) {
                        try {
                            // A failed request leaves nothing to save, and maybe no response.
                            if (exc == null)
                                exc = response.getException();
                            // Wrapping the failure in IOException sends request errors to the same
                            // catch as copy errors: the dialog is dismissed and an error toast is
                            // shown.
                            if (exc != null)
                                throw new IOException(exc);

                            // The folder is checked again when the download completes; the mkdirs
                            // result is ignored here, and a failure surfaces when the copy opens
                            // the file.
                            final File folder = new File(Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                                    "download lagu");
                            if (!folder.exists())
                                folder.mkdirs();

                            final File file = new File(folder, fileName);
                            // An existing file with the same name is kept here but overwritten by
                            // the copy, because FileOutputStream truncates it.
                            if (!file.exists())
                                file.createNewFile();

                            // copyStream passes on a failed copy to the IOException branch below.
                            FileUtils.copyStream(response.getResult(), file);
                            new DownloadFinishedNotifier(c, file);

                            // Dismiss download progress dialog
                            downloadDialog.dismiss();
                            Toast.makeText(c, R.string.download_successful, Toast.LENGTH_LONG).show();

                        } catch (IOException e) {
                            e.printStackTrace();
                            downloadDialog.dismiss();
                            Toast.makeText(c, R.string.download_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
    }

    /**
     * Sets userPaused even while preparing, so a pending prepareAsync finishes without starting;
     * the player is only paused if it is both prepared and playing.
     */
    private void pause() {
        userPaused = true;
        seekBar.setEnabled(false);
        playButton.setSelected(false);
        if (prepared && mediaPlayer.isPlaying())
            mediaPlayer.pause();
    }

    /**
     * While still preparing, only the flag and button change; onPrepared then starts playback
     * because userPaused is false.
     */
    private void resume() {
        userPaused = false;
        playButton.setSelected(true);
        if (prepared) {
            mediaPlayer.start();
            seekBar.setEnabled(true);
            // A new task is needed on each start because the previous one ends as soon as the
            // player stops playing.
            new PlaybackProgressTask().execute();
        }
    }

    /**
     * Reached from the click handler only when mediaPlayer is null, so a fresh player gets the
     * data source; prepareAsync returns at once and onPrepared continues the start.
     */
    private void play() {
        Toast.makeText(Application.getAppContext(), R.string.buffering, Toast.LENGTH_LONG).show();
        playButton.setSelected(true);

        if (mediaPlayer == null) createMediaPlayer();
        try {
            mediaPlayer.setDataSource(track.getFileUrl());
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
            // onError uses only the player argument, so the error code passed here just routes a
            // setDataSource failure into the same release-and-reset path.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * This object receives all four player callbacks, so every player it creates shares the flags
     * and views above.
     */
    private void createMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    /**
     * Abandons focus even if nothing was played, and drops the player so no later callback or
     * progress task uses a released instance.
     */
    public void release() {
        audioManager.abandonAudioFocus(this);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restores full volume after ducking.
                if (mediaPlayer != null) mediaPlayer.setVolume(1.0f, 1.0f);
                // Restarts only a player paused by a transient loss; a player the user paused
                // stays paused.
                if (mediaPlayer != null && prepared && !mediaPlayer.isPlaying() && !userPaused) {
                    mediaPlayer.start();
                    new PlaybackProgressTask().execute();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // A permanent loss frees the player entirely and resets the UI, so the next click
                // goes through play() and prepares again.
                prepared = false;
                userPaused = false;
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    seekBar.setProgress(0);
                    seekBar.setSecondaryProgress(0);
                    seekBar.setEnabled(false);
                    playButton.setSelected(false);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // userPaused stays false here, so a later focus gain restarts playback; the
                // progress task ends because isPlaying turns false.
                if (mediaPlayer != null && mediaPlayer.isPlaying() && !userPaused)
                    mediaPlayer.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducks to 10% volume until focus is regained.
                if (mediaPlayer != null) mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // The buffering percent already matches the seek bar's 0–100 range.
        seekBar.setSecondaryProgress(percent);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // mediaPlayer and prepared are left as they are, so the next click goes to resume(), which
        // starts the same player again.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        playButton.setSelected(false);
    }

    /**
     * The failed player is released and dropped, so the next click prepares a new one through
     * play(). onCompletion resets the seek bar and button; returning true keeps MediaPlayer from
     * calling it again.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        prepared = false;
        mp.release();
        mediaPlayer = null;
        onCompletion(mp);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before the userPaused check, so a player paused during preparation can later be
        // started by resume().
        prepared = true;
        if (!userPaused){
            mediaPlayer.start();
            seekBar.setEnabled(true);
            new PlaybackProgressTask().execute();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user drags seek, so the task's setProgress calls never cause seeks; seeking is
        // ignored while paused. E.g. progress 25 of a 200,000 ms track seeks to 25 × 200,000 / 100
        // = 50,000 ms.
        if (fromUser && mediaPlayer != null && mediaPlayer.isPlaying())
            mediaPlayer.seekTo((progress * mediaPlayer.getDuration()) / 100);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {}

    /**
     * Polls on a background thread and hands each percentage to the UI thread via publishProgress.
     */
    public class PlaybackProgressTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The loop ends when playback pauses, completes, or the player is dropped.
                while (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    try {
                        // Polls about five times a second; an interrupt is printed and polling
                        // continues.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mediaPlayer != null)
                    {
                        // The 100.0 forces floating-point division; e.g. 30,000 ms of 120,000 ms
                        // gives 25, where int division of position by duration would give 0.
                        int progress = (int)(100.0 * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration());
                        publishProgress(progress);
                    }
                }
            }
            // The UI thread may release the player, or drop it, between the checks and the calls
            catch (IllegalStateException | NullPointerException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread, so the seek bar can be changed here; fromUser is false for
            // this call.
            seekBar.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }
    }
}
