package com.example.freemusicarchive.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    /**
     * Copies in to destFile in 1 KB chunks and closes both streams on success. Exceptions are
     * printed, not thrown, so callers can't detect failure.
     */
    public static void copyStream(InputStream in, File destFile)
    {
        try {
            OutputStream out = new FileOutputStream(destFile);

            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            while ((bytesRead = in.read(buffer)) > 0)
                out.write(buffer, 0, bytesRead);

            out.close();
            in.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False for any other state, including read-only mounts.
     */
    public static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
