package com.misarel.wulin;

import android.app.Activity;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.Arrays;

/**
 * The README's start command: launches WuLin under Robolectric, the Android host here, and prints
 * the app's log. Not part of the test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchWuLin {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = TestApp.launch().get();
        File caches = new File(activity.getFilesDir().getParentFile(), "Caches");
        Log.i("LaunchWuLin", "resumed: " + activity + ", Caches: " + Arrays.toString(caches.list()));
    }
}
