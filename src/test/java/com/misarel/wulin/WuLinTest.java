/*
 * Launches the app as the launcher does and checks what start-up installs: the default crash
 * handler, the Caches files, the activity holders, the update control instance, the payment host
 * and the GSP app id.
 */
package com.misarel.wulin;

import android.app.Activity;

import com.misarel.android.BaseActivity;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.utils.FileUtils;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.payment.PaymentAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WuLinTest {

    @Test
    public void launchSetsUpTheStart() throws Exception {
        // Both are cleared first, so the non-null checks prove that the launch itself set them.
        Thread.setDefaultUncaughtExceptionHandler(null);
        ApkUpdateControl.instance = null;

        Activity activity = TestApp.launch().get();

        assertTrue(activity instanceof WuLin);
        assertNotNull(Thread.getDefaultUncaughtExceptionHandler());
        File caches = new File(activity.getFilesDir().getParentFile(), "Caches");
        // Start-up writes bundle version "1.0.0" and static_config.md5 into the data folder's
        // Caches.
        assertEquals("1.0.0", FileUtils.readFileToString(new File(caches, "bundleVersion")));
        assertTrue(new File(caches, "static_config.md5").exists());
        assertSame(activity, MainActivityHolder.ACTIVITY);
        assertSame(activity, BaseActivity.getContext());
        assertNotNull(ApkUpdateControl.instance);
        // The payment host comes from the app's payment_host string resource.
        assertEquals(activity.getString(R.string.payment_host), PaymentAgent.getPaymentHost());
        assertEquals("67", GspMetaHive.getInstance().getGspAppId());
    }
}
