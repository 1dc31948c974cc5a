package com.example.freemusicarchive.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils
{
    /**
     * Copies in to destFile in 1 KB chunks and closes both streams. Exceptions are printed and
     * passed on to the caller.
     */
    public static void copyStream(InputStream in, File destFile) throws IOException
    {
        try (InputStream input = in; OutputStream out = new FileOutputStream(destFile)) {

            int bytesRead = 0;
            byte[] buffer = new byte[1024];
            while ((bytesRead = in.read(buffer)) > 0)
                out.write(buffer, 0, bytesRead);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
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
