package com.misarel.wulin;

import android.os.Bundle;
import android.util.Log;

import com.misarel.android.ApplicationHelper;
import com.misarel.android.BaseActivity;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.payment.PaymentAgent;

/**
 * The launcher activity: prepares the start-up files and the native library, then the payment
 * settings and the APK self-update.
 */
public class WuLin extends BaseActivity {
    static final String TAG = WuLin.class.getName();

    private ApkUpdateControl apkUpdateControl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationHelper.initJavaCrashHandler(this);

        // With a CI service the library comes from external_lib, refreshed for the next start.
        String ciServiceUrl = getString(R.string.ci_service_url);
        if (ciServiceUrl.length() > 0) {
            ApplicationHelper.handleApkUUid(this);
            ApplicationHelper.loadLibrary(this, true);
            ApplicationHelper.startCiService(this, ciServiceUrl);
        } else {
            ApplicationHelper.loadLibrary(this, false);
        }
        Log.i(TAG, "libwulin loaded");
        ApplicationHelper.handleBundleVersion(this);

        PaymentAgent.setPaymentHost(getString(R.string.payment_host));
        GspMetaHive.getInstance().setGspAppId(getString(R.string.gsp_app_id));

        apkUpdateControl = new ApkUpdateControl();
        apkUpdateControl.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        apkUpdateControl.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        apkUpdateControl.onResume();
    }
}
