/*
 * Blocking HTTP GET of a url into a local file, with optional progress reports; CIServiceHelper
 * calls it from its own thread. The connection is disconnected in every case, and both streams are
 * closed even when a write fails.
 */
package com.misarel.android.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

    public interface ProgressListener {
        /**
         * total is the content length, -1 when the server gives none.
         */
        void update(long now, long total);
    }

    /**
     * HTTP GET of url into file; any status but 200 throws.
     */
    public static void download(String url, String file, ProgressListener listener)
            throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            // Read once before the loop, so each listener call sees the same total.
            long total = connection.getContentLengthLong();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long now = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    // now counts the bytes written so far: with a 20,000-byte body and reads that
                    // fill the buffer, the listener sees 8192, 16384, then 20000.
                    now += read;
                    if (listener != null) {
                        listener.update(now, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
