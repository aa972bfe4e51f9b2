/*
 * Stream and file helpers. copy pumps bytes between streams, download uses copy to fetch a URL
 * into a file, and toFileName turns a URL into one flat file name for such a file.
 */
package com.belviren.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {
    /**
     * One file name per url, the same each time: every character that is not a letter, a digit,
     * a dot or a dash becomes an underscore.
     */
    public static String toFileName(String url) {
        return url.replaceAll("[^A-Za-z0-9.-]", "_");
    }

    /**
     * Fetches the url with an HTTP GET into a ".part" file beside the target, renamed to the
     * target once complete, so a file that exists is always a whole download.
     */
    public static void download(File file, String url) throws IOException {
        File part = new File(file.getPath() + ".part");
        // The request is made by getInputStream, which throws for an error status such as 404.
        // Resources open in order, so in that case the part file is never created.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            copy(in, out);
        } finally {
            // Runs whether or not the copy succeeded.
            connection.disconnect();
        }
        // renameTo fails, for example, when the target's directory does not exist. The part file
        // is then deleted and the failure is raised as an IOException.
        if (!part.renameTo(file)) {
            part.delete();
            throw new IOException("cannot write " + file);
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads up to 8192 bytes at a time until read returns -1. Neither stream is closed here,
        // so the caller owns both.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
