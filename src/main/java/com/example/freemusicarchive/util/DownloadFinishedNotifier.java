/*
 * Constructing one starts a media scan of the file's absolute path and returns at once; null MIME
 * types leave the type to the scanner, and with a null callback nothing reports when the scan
 * ends.
 */
package com.example.freemusicarchive.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Has the media scanner scan a track written by the in-app download, so that it shows in the
 * phone's music library as DownloadManager downloads do.
 */
public class DownloadFinishedNotifier {

    public DownloadFinishedNotifier(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
