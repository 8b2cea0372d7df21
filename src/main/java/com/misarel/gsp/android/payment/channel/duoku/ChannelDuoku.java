/*
 * Connects the Duoku payment SDK to the channel registry and carries out a purchase in two steps.
 * buy stores the purchase details in fields and calls initOrderId, which posts them to the payment
 * server behind a blocking progress dialog; the shared HttpCallback reads those same fields when
 * the reply arrives. On a "success" reply it hands the server's order id to DkPlatform's coin
 * payment screen, whose exit listener reports success or abort. Any other reply, a parse error or
 * an HTTP error reports TRANSACTION_INIT_FAILURE instead. Each outcome is also sent to a
 * PaymentTrack.
 */
package com.misarel.gsp.android.payment.channel.duoku;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkProCallbackListener;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.base.CallbackBase;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.base.data.DataResult;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.Sku;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.dc.PaymentTrack;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 多酷支付渠道
 *
 */
public class ChannelDuoku implements Channel {

    private static final String LOG_TAG = ChannelDuoku.class.getName();

    static {
        // Registers with ChannelHive only when the Duoku SDK class DkPlatform can be loaded;
        // otherwise the ClassNotFoundException is logged and findChannel returns null for DUOKU.
        String clazzName = "com.duoku.platform.DkPlatform";
        ChannelHive.ChannelId channelId = ChannelHive.ChannelId.DUOKU;
        try {
            Class.forName(clazzName);
            ChannelHive.registerChannel(channelId, new ChannelDuoku());
            Log.d(LOG_TAG, "成功加载支付渠道:" + channelId);

        } catch (ClassNotFoundException e) {
            Log.e(LOG_TAG, "未成功加载支付渠道:" + channelId + ", err_msg=" + e.getMessage());
        } catch (Exception e) {
            Log.e(LOG_TAG, "未成功加载支付渠道:" + channelId + ", err_msg=" + e.getMessage());
        }
    }

    // 支付相关参数
    private String mGoodsName = null;
    private int mPrice = 0;
    private String mExtend = null;
    /**
     * These fields hold the state of the one purchase in progress; the HttpCallback reads them
     * when the reply arrives, so a second buy before that reply overwrites what the first reply
     * will use.
     */
    private Map<String, String> mChannelParams = null;

    // 支付依赖的ui环境
    private Context mContext = null;
    private TransactionCallback mTransCallback = null;

    /**
     * Created anew in each initOrderId call before the request is sent, so it is set by the time
     * any callback branch calls dc on it.
     */
    private PaymentTrack mTracker = null;

    // 显示loading的ProgressDialog
    private ProgressDialog progressDialog;


    private HttpCallback callback = new HttpCallback() {

        @Override
        public void onSuccess(final String response) {
            // Dismisses the non-cancelable dialog first on this path, before the SDK screen, a
            // toast or the transaction callback.
            hideLoading();

            final String userId = GspMetaHive.getInstance().getGameUserId();
            try {
                JSONObject json = new JSONObject(response);
                // optString gives an empty string for a missing key, so a reply without a result
                // field takes the failure branch.
                String result = json.optString("result");
                if (result != null && result.equals("success")) {
                    String order_id = json.optString("order_id");

                    DkProCallbackListener.OnExitChargeCenterListener onExitChargeCenterListener = new DkProCallbackListener.OnExitChargeCenterListener() {
                        @Override
                        public void doOrderCheck(boolean needcheck, String orderid) {
                            Log.d("test", "orderid == " + orderid);
                            // needcheck true is treated as a completed payment and false as an
                            // abort; the order id from the SDK reaches the callback either way.
                            if (needcheck) {
                                mTracker.dc("channel=duoku" + "&user=" + userId + "&result=success"
                                        + "&ecode=" + GspErrorCode.SUCCESS.getValue() + "&emsg="
                                        + orderid);
                                mTransCallback.onSuccess(orderid);
                            } else {
                                mTracker.dc("channel=duoku" + "&user=" + userId + "&result=abort"
                                        + "&ecode=" + GspErrorCode.UNKNOWN.getValue() + "&emsg="
                                        + orderid);
                                mTransCallback.onAbort(orderid);
                            }
                        }
                    };

                    String productName = mChannelParams.get("product_name");
                    String exchange_ratio = mChannelParams.get("exchange_ratio");
                    // exchange_ratio must be present in channelParams as a decimal integer;
                    // otherwise parseInt throws and the catch below reports
                    // TRANSACTION_INIT_FAILURE.
                    int ratio = Integer.parseInt(exchange_ratio);
                    String payDesc = mChannelParams.get("pay_description");
                    // An absent or empty pay_description becomes "none", so the SDK always
                    // receives a non-empty description.
                    if (payDesc == null || payDesc.equals("")) {
                        payDesc = "none";
                    }
                    Log.d(LOG_TAG, "productName=" + productName + ",payDesc=" + payDesc);

                    // mContext must be an Activity here; the SDK receives the ratio, product name,
                    // server order id, truncated price and description.
                    DkPlatform.getInstance().dkUniPayForCoin(
                            (Activity) mContext,
                            ratio,
                            productName,
                            order_id,
                            mPrice,
                            payDesc,
                            onExitChargeCenterListener);

                } else {
                    Log.e(LOG_TAG, "response=" + response);
                    Toast.makeText(mContext, "初始化订单号失败！", Toast.LENGTH_SHORT).show();
                    String errorMsg = "";
                    try {
                        // The raw response is URL-encoded for the tracker so that any & or =
                        // inside it cannot split the key=value string; the callback still gets the
                        // unencoded response.
                        errorMsg = URLEncoder.encode(response, "UTF-8");
                    } catch (UnsupportedEncodingException ee) {
                        Log.e(LOG_TAG, ee.toString());
                    }
                    mTracker.dc("channel=duoku" + "&user=" + userId + "&result=failed" + "&ecode="
                            + GspErrorCode.TRANSACTION_INIT_FAILURE.getValue() + "&emsg="
                            + errorMsg);
                    mTransCallback.onFailed(GspErrorCode.TRANSACTION_INIT_FAILURE, response);

                }

            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
                Toast.makeText(mContext, "初始化订单号异常！", Toast.LENGTH_SHORT).show();
                String errorMsg = "";
                try {
                    // String.valueOf turns a null message into the text "null", because
                    // URLEncoder.encode cannot take null.
                    errorMsg = URLEncoder.encode(String.valueOf(e.getMessage()), "UTF-8");
                } catch (UnsupportedEncodingException ee) {
                    Log.e(LOG_TAG, ee.toString());
                }
                mTracker.dc("channel=duoku" + "&user=" + userId + "&result=failed" + "&ecode="
                        + GspErrorCode.TRANSACTION_INIT_FAILURE.getValue() + "&emsg=" + errorMsg);
                mTransCallback.onFailed(GspErrorCode.TRANSACTION_INIT_FAILURE, e.getMessage());
            }
        }

        @Override
        public void onError(int statusCode, String message, String detail) {
            Log.e(LOG_TAG, "statusCode=" + statusCode + ",message=" + message + ",detail=" + detail);

            hideLoading();
            Toast.makeText(mContext, "初始化订单号错误！", Toast.LENGTH_SHORT).show();
            final String userId = GspMetaHive.getInstance().getGameUserId();

            String errorMsg = "";
            try {
                errorMsg = URLEncoder.encode(message, "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                Log.e(LOG_TAG, e1.toString());
            }
            mTracker.dc("channel=duoku" + "&user=" + userId + "&result=failed" + "&ecode="
                    + GspErrorCode.TRANSACTION_INIT_FAILURE.getValue() + "&emsg=" + errorMsg);
            mTransCallback.onFailed(GspErrorCode.TRANSACTION_INIT_FAILURE, message);
        }

    };

    @Override
    public void onCreate(Context context) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public Dialog onCreateDialog(int id) {
        return null;
    }

    @Override
    public boolean allowActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void recharge(Map<String, String> channelParams, int coinAmount,
                         String extend, Context context, TransactionCallback callback)
            throws GspException {
    }

    @Override
    public void getValidSkuList(Map<String, String> channelParams,
                                List<String> filterSkuIds, String locale, Context context,
                                CallbackBase<List<Sku>> callback) throws GspException {
    }

    @Override
    public void buy(String goodsName, double price, String currency,
                    String extend, Map<String, String> channelParams, Context context,
                    TransactionCallback callback) throws GspException {
        mGoodsName = goodsName;
        // Truncates toward zero, so 6.99 becomes 6; this int is sent to the server and later to
        // dkUniPayForCoin.
        mPrice = (int) price;
        mExtend = extend;
        mChannelParams = channelParams;
        mContext = context;
        mTransCallback = callback;

        initOrderId(mGoodsName, mPrice, mExtend);
    }

    private void initOrderId(String goodsName, int price, String extend) {
        String gspAppId = GspMetaHive.getInstance().getGspAppId();
        final String userId = GspMetaHive.getInstance().getGameUserId();

        // The cast requires mContext to be an Activity; the tracker is rebuilt for each purchase
        // with the current app id.
        mTracker = new PaymentTrack((Activity) mContext, PaymentAgent.getPaymentHost(), gspAppId);

        // The current time in milliseconds is sent as the random value, so it differs per request
        // unless two requests fall in the same millisecond.
        String random = String.valueOf(new Date().getTime());

        Map<String, String> postMap = new HashMap<String, String>();
        postMap.put("random", random);
        postMap.put("product_id", goodsName);
        postMap.put("price", String.valueOf(price));
        postMap.put("client", "Android");
        postMap.put("client_version", GspMetaInfo.getApkVersionName(mContext));
        postMap.put("client_detail", mContext.getPackageName());
        postMap.put("locale", GspMetaInfo.getCountry());
        postMap.put("language", GspMetaInfo.getLanguage());
        postMap.put("platform", "duoku");
        // extend is sent only when non-null, so the server sees no extend key rather than an empty
        // one.
        if (extend != null) {
            postMap.put("extend", extend);
        }

        // The dialog is shown before the post and is closed by hideLoading in both onSuccess and
        // onError.
        showLoading("初始化订单号...");

        // The path joins the payment host, the fixed init segment, the app id and the game user id
        // read from GspMetaHive at call time.
        String url = PaymentAgent.getPaymentHost() + "userpayment/67/1/init/" + gspAppId
                + "/" + userId;
        HttpUtil.asyncPost((Activity) mContext, callback, url, postMap);
    }

    /**
     * 显示progressDialog
     */
    private void showLoading(String message) {
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(true);
        // Because the user cannot dismiss it, only hideLoading closes this dialog.
        progressDialog.setCancelable(false); // 不允许取消

        progressDialog.show();
    }

    /**
     * 隐藏progressDialog
     */
    private void hideLoading() {
        // The null check makes repeated calls harmless, and clearing the field lets showLoading
        // create a fresh dialog next time.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    @Override
    public void getBalance(Map<String, String> channelParams, Context context,
                           TransactionCallback callback) throws GspException {
    }

    @Override
    public DataResult<Map<String, Object>> buySync(String goodsName, double price,
                                                   String currency, String extend,
                                                   Map<String, String> channelParams)
            throws GspException {
        return null;
    }

    @Override
    public int getBalanceSync(Map<String, String> channelParams)
            throws GspException {
        return 0;
    }

    @Override
    public List<Sku> getValidSkuListSync(Map<String, String> channelParams,
                                         List<String> filterSkuIds, String locale) throws GspException {
        return null;
    }

}
