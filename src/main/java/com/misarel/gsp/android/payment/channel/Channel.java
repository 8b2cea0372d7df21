/*
 * The purchase methods come in pairs: the callback forms take a Context and report through
 * TransactionCallback or CallbackBase, while the Sync forms return their result directly. Every
 * purchase call takes the channel's own parameters as a string map and can throw GspException.
 */
package com.misarel.gsp.android.payment.channel;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.TransactionCallback;

import java.util.List;
import java.util.Map;

/**
 * A payment channel, registered in ChannelHive: activity lifecycle hooks and the purchase calls.
 */
public interface Channel {

    void onCreate(Context context);

    void onStart();

    void onStop();

    void onDestroy();

    void onRestart();

    Dialog onCreateDialog(int id);

    boolean allowActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * coinAmount is a whole count, and the outcome arrives through the callback, not as a return
     * value.
     */
    void recharge(Map<String, String> channelParams, int coinAmount, String extend,
                  Context context, TransactionCallback callback) throws GspException;

    void getValidSkuList(Map<String, String> channelParams, List<String> filterSkuIds,
                         String locale, Context context, CallbackBase<List<Sku>> callback)
            throws GspException;

    /**
     * The price is a double in the given currency; the callback reports the order id on success or
     * abort.
     */
    void buy(String goodsName, double price, String currency, String extend,
             Map<String, String> channelParams, Context context, TransactionCallback callback)
            throws GspException;

    void getBalance(Map<String, String> channelParams, Context context,
                    TransactionCallback callback) throws GspException;

    /**
     * Returns a map of the transaction's fields wrapped in DataResult, instead of reporting
     * through a callback.
     */
    DataResult<Map<String, Object>> buySync(String goodsName, double price, String currency,
                                            String extend, Map<String, String> channelParams)
            throws GspException;

    /**
     * Returns the balance as an int, where getBalance delivers it through TransactionCallback.
     */
    int getBalanceSync(Map<String, String> channelParams) throws GspException;

    /**
     * Takes the same filterSkuIds and locale as getValidSkuList, but returns the list directly.
     */
    List<Sku> getValidSkuListSync(Map<String, String> channelParams, List<String> filterSkuIds,
                                  String locale) throws GspException;
}
