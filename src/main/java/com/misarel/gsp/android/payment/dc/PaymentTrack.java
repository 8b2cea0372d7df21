/*
 * Posts one tracking string per dc call, together with the app id, through the asynchronous form
 * POST; nothing waits for the result or retries it. host is joined to "dc" with no separator, so a
 * host ending in '/' gives a path ending in /dc.
 */
package com.misarel.gsp.android.payment.dc;

import android.app.Activity;
import android.util.Log;

import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends payment tracking lines to the payment server's "dc" path.
 */
public class PaymentTrack {

    private static final String TAG = PaymentTrack.class.getName();

    private final Activity activity;
    private final String host;
    private final String appId;

    public PaymentTrack(Activity activity, String host, String appId) {
        this.activity = activity;
        this.host = host;
        this.appId = appId;
    }

    /**
     * Failures are only logged.
     */
    public void dc(final String params) {
        // The form has two fields, app_id and params, and the whole tracking string is sent as one
        // url-encoded value.
        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("app_id", appId);
        postMap.put("params", params);
        // Both callbacks run on the activity's UI thread and only log, and each includes params so
        // that a failure can be matched to its line.
        HttpUtil.asyncPost(activity, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "tracked: " + params);
            }

            @Override
            public void onError(int statusCode, String message, String detail) {
                Log.e(TAG, "tracking failed: " + statusCode + " " + message + ", " + params);
            }
        }, host + "dc", postMap);
    }
}
