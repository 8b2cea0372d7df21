package com.misarel.gsp.android.base.net.http;

public interface HttpCallback {

    void onSuccess(String response);

    /**
     * statusCode is 0 when no HTTP answer came.
     */
    void onError(int statusCode, String message, String detail);
}
