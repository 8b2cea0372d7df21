package com.misarel.android;

import android.content.Context;
import android.util.Log;

import com.misarel.android.utils.FileUtils;
import com.misarel.android.utils.HttpUtil;

import java.io.File;
import java.io.IOException;

/**
 * Fetches the CI build of the native library into external_lib, where loadLibrary(context, true)
 * loads it at the next start.
 */
public class CIServiceHelper {
    static final String TAG = CIServiceHelper.class.getName();

    private final Context context;
    private final String url;

    private CIServiceHelper(Context context, String url) {
        this.context = context;
        this.url = url;
    }

    public static CIServiceHelper init(Context context, String url) {
        return new CIServiceHelper(context, url);
    }

    /**
     * Downloads on a background thread to a temporary file, renamed over the library only once
     * complete; failures are logged and leave the old copy.
     */
    public void startService() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File soFileDir = new File(context.getFilesDir().getParentFile(), "external_lib");
                File tempFile = null;
                try {
                    FileUtils.ensureFolder(soFileDir);
                    tempFile = File.createTempFile(ApplicationHelper.SO_NAME, ".download", soFileDir);
                    HttpUtil.download(url, tempFile.getAbsolutePath(), null);
                    File soFile = new File(soFileDir, ApplicationHelper.SO_NAME);
                    if (!tempFile.renameTo(soFile)) {
                        throw new IOException("Unable to rename to '" + soFile + "'");
                    }
                    Log.i(TAG, "ci build from " + url + " saved to " + soFile);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to fetch ci build from " + url, e);
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
            }
        }, "CIService").start();
    }
}
