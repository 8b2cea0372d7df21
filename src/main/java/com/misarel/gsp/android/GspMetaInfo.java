/*
 * Static helpers for the app's version name and for the default locale's country and language
 * codes.
 */
package com.misarel.gsp.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Locale;

public class GspMetaInfo {

    private static final String TAG = GspMetaInfo.class.getName();

    /**
     * The manifest's versionName, or "" when the package cannot be read.
     */
    public static String getApkVersionName(Context context) {
        // Flags 0 requests the basic PackageInfo, which is enough to read versionName.
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Unable to read package info", e);
            return "";
        }
    }

    public static String getCountry() {
        // Both read the default locale at call time, and either code can be empty.
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
