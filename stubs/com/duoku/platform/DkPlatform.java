package com.duoku.platform;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Duoku SDK's platform entry (a billing service, not part of this project). No
 * charge center opens and nothing is paid: every order is answered as unpaid.
 */
public class DkPlatform {

    private static final String TAG = "DkPlatform(stand-in)";

    static DkPlatform instance = new DkPlatform();

    protected DkPlatform() {
    }

    public static DkPlatform getInstance() {
        return instance;
    }

    public void dkUniPayForCoin(Activity activity, int ratio, String productName, String orderId,
                                int price, String payDesc,
                                DkProCallbackListener.OnExitChargeCenterListener listener) {
        Log.i(TAG, "pay for coin: order=" + orderId + ", product=" + productName + ", price="
                + price + ", ratio=" + ratio + ", desc=" + payDesc + ": unpaid");
        listener.doOrderCheck(false, orderId);
    }
}
