/*
 * Pulls one named entry out of a zip file in the app's assets. It scans the entries in order and
 * buffers the first exact name match in memory, returning null when nothing matches. Both streams
 * are closed whether the read succeeds or throws.
 */
package com.teltano.sugar;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetZipReader {
    public static byte[] readZipEntry(Context ctx, String zipName, String entryName) throws IOException {
        AssetManager assets = ctx.getAssets();
        InputStream is = assets.open(zipName);
        ZipInputStream zis = new ZipInputStream(is);

        try {
            ZipEntry ze = null;
            // Names are compared exactly, including any directory prefix.
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.getName().equals(entryName)) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int count;

                    // Here -1 marks the end of the current entry, not of the archive.
                    while ((count = zis.read(buffer)) != -1) {
                        baos.write(buffer, 0, count);
                    }

                    return baos.toByteArray();
                }
            }
        }
        finally {
            zis.close();
            is.close();
        }

        return null;
    }

    /**
     * A null argument is ignored, and close failures are swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException ignored) {
                // ignore IOException
            }
        }
    }
}
