/*
 * Static device queries: the CPU ABI, display height in pixels, free storage, package name and
 * files folder. Those that read MainActivityHolder.ACTIVITY need it set first, which happens in
 * BaseActivity.onCreate; called earlier, they throw NullPointerException.
 */
package com.misarel.android;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

/**
 * Device facts read from MainActivityHolder.ACTIVITY. Storage figures are free megabytes.
 */
public class MetaInfo {

    public static String getCpuAbi() {
        return Build.CPU_ABI;
    }

    public static int getResolutionHeight() {
        return MainActivityHolder.ACTIVITY.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 0 when no external storage is mounted.
     */
    public static int getSDCardStorage() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 0;
        }
        return freeMegabytes(Environment.getExternalStorageDirectory().getPath());
    }

    public static int getInternalStorage() {
        return freeMegabytes(Environment.getDataDirectory().getPath());
    }

    public static String getPackageName() {
        return MainActivityHolder.ACTIVITY.getPackageName();
    }

    public static String getFilesDir() {
        return MainActivityHolder.ACTIVITY.getFilesDir().getAbsolutePath();
    }

    private static int freeMegabytes(String path) {
        // Integer division truncates twice, so 1,572,864,000 available bytes / 1024 / 1024 gives
        // 1500; the long result is then cast to int.
        return (int) (new StatFs(path).getAvailableBytes() / 1024 / 1024);
    }
}
