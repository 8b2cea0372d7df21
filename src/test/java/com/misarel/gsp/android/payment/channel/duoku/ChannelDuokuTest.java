/*
 * Tests the Duoku payment channel under Robolectric against a local HTTP payment server. Each test
 * calls buy through ChannelHive, and the channel posts an order-init request to the server and
 * calls the DkPlatform singleton. It then reports to the TransactionCallback and posts a tracking
 * line, and the tests wait for both. Some tests swap the SDK's static instance by reflection, and
 * tearDown puts the saved one back.
 */
package com.misarel.gsp.android.payment.channel.duoku;

import android.app.Activity;
import android.app.Dialog;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkProCallbackListener;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.payment.PaymentAgent;
import com.misarel.gsp.android.payment.TransactionCallback;
import com.misarel.gsp.android.payment.channel.Channel;
import com.misarel.gsp.android.payment.channel.ChannelHive;
import com.misarel.gsp.android.payment.channel.ChannelHive.ChannelId;
import com.misarel.gsp.stub.PaymentServer;
import com.misarel.wulin.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChannelDuokuTest {

    private PaymentServer server;
    private Activity activity;
    private DkPlatform sdk;
    /**
     * One entry per callback: "success <orderId>", "abort <orderId>" or "failed <errorCode>".
     * Tests read index 0 as the outcome of the latest buy.
     */
    private final List<String> results = new CopyOnWriteArrayList<String>();
    private final TransactionCallback callback = new TransactionCallback() {
        @Override
        public void onSuccess(String orderId) {
            results.add("success " + orderId);
        }

        @Override
        public void onAbort(String orderId) {
            results.add("abort " + orderId);
        }

        @Override
        public void onFailed(GspErrorCode errorCode, String message) {
            // Only the error code's name is kept, not the message, so assertions compare against
            // strings such as "failed TRANSACTION_INIT_FAILURE".
            results.add("failed " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new PaymentServer(0);
        activity = TestApp.launch().get();
        PaymentAgent.setPaymentHost("http://localhost:" + server.getPort() + "/");
        // The user id u1 shows up both in the init path and in the tracking line's user field.
        GspMetaHive.getInstance().setGameUserId("u1");
        // The original singleton is kept so tearDown can restore it after paidOrderSucceeds
        // replaces it.
        sdk = DkPlatform.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Without this, the paying SDK installed by one test could stay in place for tests that
        // expect the default unpaid answer.
        setSdk(sdk);
    }

    @Test
    public void duokuRegistersItselfAndAbsentChannelsStayNull() {
        // DUOKU is found without registering it here, so ChannelDuoku is already registered when
        // the test starts. TENCENT is not.
        Channel duoku = ChannelHive.findChannel(ChannelId.DUOKU);
        assertTrue(duoku instanceof ChannelDuoku);
        assertNull(ChannelHive.findChannel(ChannelId.TENCENT));

        Channel other = new ChannelDuoku();
        // Registering again under the same id replaces the channel in both findChannel and
        // getNewChannels. The later call restores the first channel for the other tests.
        ChannelHive.registerChannel(ChannelId.DUOKU, other);
        assertSame(other, ChannelHive.findChannel(ChannelId.DUOKU));
        assertSame(other, ChannelHive.getNewChannels().get(ChannelId.DUOKU));
        ChannelHive.registerChannel(ChannelId.DUOKU, duoku);
    }

    @Test
    public void unpaidOrderIsAbortedAndTracked() throws Exception {
        buy(6.99, channelParams("10"));
        // The loading dialog is the latest dialog right after buy returns. It must be dismissed
        // once the result arrives.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());

        // The default SDK answers doOrderCheck(false, orderId), which ends as onAbort.
        String track = awaitResultAndTrack("result=abort");

        String init = server.requests.get(0);
        // The init request is the first one the server receives. Its path holds app id 67 and user
        // u1.
        assertTrue(init, init.startsWith("/userpayment/67/1/init/67/u1 {"));
        for (String field : new String[] {"price=6", "product_id=gem60", "platform=duoku",
                "client_version=1\\.0\\.0", "extend=ext"}) {
            // Each field must follow "{" or a space and precede "," or "}", which matches the
            // server's "path {k=v, k=v}" form. price=6 shows 6.99 sent as 6, and the dots in 1.0.0
            // are escaped.
            assertTrue(init, init.matches(".*[{ ]" + field + "[,}].*"));
        }
        String orderId = results.get(0).substring("abort ".length());
        // The order id comes from the server's numeric counter.
        assertTrue(results.get(0), orderId.matches("\\d+"));
        // For an abort, the tracking line carries ecode -1 and the order id in emsg.
        assertTrue(track, track.contains("user=u1&result=abort&ecode=-1&emsg=" + orderId));
        assertFalse(loading.isShowing());
    }

    @Test
    public void paidOrderSucceeds() throws Exception {
        // The protected constructor allows this subclass, which answers doOrderCheck(true,
        // orderId) at once so the order counts as paid.
        setSdk(new DkPlatform() {
            @Override
            public void dkUniPayForCoin(Activity activity, int ratio, String productName,
                                        String orderId, int price, String payDesc,
                                        DkProCallbackListener.OnExitChargeCenterListener listener) {
                listener.doOrderCheck(true, orderId);
            }
        });

        buy(6.99, channelParams("10"));

        awaitResultAndTrack("result=success");
        assertTrue(results.get(0), results.get(0).startsWith("success "));
    }

    @Test
    public void failedOrderInitIsReportedAndTracked() throws Exception {
        // The server refuses a price of 0.
        buy(0.5, channelParams("10"));
        // 0.5 reaches the server as 0, so initOrder answers result failed.
        awaitResultAndTrack("result=failed");
        assertEquals("failed TRANSACTION_INIT_FAILURE", results.get(0));

        // A ratio that is not a number.
        results.clear();
        // Both lists are cleared so that index 0 and the awaited tracking line belong to the next
        // attempt only. Otherwise the previous result=failed line would end the wait at once.
        server.requests.clear();
        // A null ratio leaves exchange_ratio out of the params entirely.
        buy(6.99, channelParams(null));
        awaitResultAndTrack("result=failed");
        assertEquals("failed TRANSACTION_INIT_FAILURE", results.get(0));

        // An HTTP error.
        results.clear();
        server.requests.clear();
        // Under /missing/ the init path no longer starts with the server's init prefix, so the
        // server answers 404.
        PaymentAgent.setPaymentHost("http://localhost:" + server.getPort() + "/missing/");
        buy(6.99, channelParams("10"));
        awaitResultAndTrack("result=failed");
        assertEquals("failed TRANSACTION_INIT_FAILURE", results.get(0));

        // No server.
        results.clear();
        // With the server stopped, no tracking line can arrive, so only the callback is awaited.
        server.stop();
        buy(6.99, channelParams("10"));
        TestApp.idleUntil(() -> !results.isEmpty());
        assertEquals("failed TRANSACTION_INIT_FAILURE", results.get(0));
    }

    private void buy(double price, Map<String, String> channelParams) throws Exception {
        ChannelHive.findChannel(ChannelId.DUOKU).buy("gem60", price, "CNY", "ext", channelParams,
                activity, callback);
    }

    /**
     * Waits for the callback and for the tracking line that holds the result; returns that line.
     */
    private String awaitResultAndTrack(String result) throws InterruptedException {
        // Both are awaited because the callback and the tracking request may come in either order.
        TestApp.idleUntil(() -> !results.isEmpty()
                && server.requests.stream().anyMatch(r -> r.contains(result)));
        return server.requests.stream().filter(r -> r.contains(result)).findFirst().get();
    }

    private static Map<String, String> channelParams(String exchangeRatio) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("product_name", "60 gems");
        params.put("pay_description", "");
        if (exchangeRatio != null) {
            params.put("exchange_ratio", exchangeRatio);
        }
        return params;
    }

    private static void setSdk(DkPlatform platform) throws Exception {
        // Reflection writes the package-private static field from outside its package.
        Field instance = DkPlatform.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, platform);
    }
}
