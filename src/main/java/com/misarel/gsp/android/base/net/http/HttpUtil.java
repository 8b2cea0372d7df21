/*
 * Form POSTs with no result returned: asyncPost starts a new thread per call, writes the params as
 * a UTF-8 url-encoded body, reads the status and body, then passes the outcome to an HttpCallback
 * on the activity's UI thread, so callbacks may touch views.
 */
package com.misarel.gsp.android.base.net.http;

import android.app.Activity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HttpUtil {

    /**
     * A form-encoded POST on a background thread; the callback runs on the activity's UI thread,
     * onSuccess for HTTP 200 and onError otherwise.
     */
    public static void asyncPost(final Activity activity, final HttpCallback callback,
                                 final String url, final Map<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Opening the connection, writing the body and reading the response can each
                    // throw IOException, and all of these go to the catch below.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(encodeForm(params).getBytes(StandardCharsets.UTF_8));
                    } finally {
                        out.close();
                    }
                    final int status = connection.getResponseCode();
                    final String message = connection.getResponseMessage();
                    // Statuses of 400 and up read the error stream, which is null when there is no
                    // body; that case becomes an empty string. A 3xx or a 2xx other than 200 is
                    // still reported through onError, with its body.
                    InputStream in = status < 400 ? connection.getInputStream()
                            : connection.getErrorStream();
                    final String body = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
                    connection.disconnect();
                    // Status, message and body are final so that the UI-thread Runnable can
                    // capture them.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (status == HttpURLConnection.HTTP_OK) {
                                callback.onSuccess(body);
                            } else {
                                callback.onError(status, message, body);
                            }
                        }
                    });
                } catch (final IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // statusCode 0 marks a failure with no HTTP answer; message is the
                            // exception's message, and detail is its class name followed by that
                            // message.
                            callback.onError(0, e.getMessage(), e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    private static String encodeForm(Map<String, String> params) throws IOException {
        // Joins key=value pairs with '&' in the map's iteration order; {a: "x y"} gives a=x+y,
        // since URLEncoder turns a space into '+'. An empty map gives an empty body.
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return form.toString();
    }
}
