/*
 * Robolectric tests of ApplicationHelper's start-up work: the Java crash handler, extracting the
 * native library and start-up files from the APK keyed by its uuid, the bundle version check, Lua
 * zip unpacking, library loading, the CI download, and the restart and browser controls. Tests
 * that need a different APK build a zip and point sourceDir at it through useApk. tearDown
 * restores the path and deletes the app data folder, so files do not carry over between tests.
 */
package com.misarel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import com.misarel.android.utils.FileUtils;
import com.misarel.wulin.TestApp;
import com.misarel.wulin.WuLin;
import com.misarel.wulin.WuLinUtils;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplicationHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File dataDir;
    private File errorLogs;
    private String apkPath;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        dataDir = context.getFilesDir().getParentFile();
        // tearDown deletes its parent folder, /data/data/<package>.
        errorLogs = new File("/data/data/" + context.getPackageName() + "/errorlogs");
        // Saved so that tearDown can undo the sourceDir changes made by useApk.
        apkPath = context.getApplicationInfo().sourceDir;
    }

    @After
    public void tearDown() throws IOException {
        context.getApplicationInfo().sourceDir = apkPath;
        org.apache.commons.io.FileUtils.deleteDirectory(errorLogs.getParentFile());
    }

    @Test
    public void uncaughtExceptionIsWrittenToACrashFileAndExits() throws Exception {
        TestApp.launch();
        ApplicationHelper.initJavaCrashHandler(context);

        // An exception thrown on this thread reaches the default handler installed above. The join
        // waits for the thread to end, and idling the main looper runs anything still queued
        // before the assertions.
        Thread crasher = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crasher");
        crasher.start();
        crasher.join();
        shadowOf(Looper.getMainLooper()).idle();

        File[] logs = errorLogs.listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().matches("ANDROID_JAVA_\\d+\\.crash"));
        String crash = FileUtils.readFileToString(logs[0]);
        assertTrue(crash, crash.startsWith("crasher crashed\n"));
        assertTrue(crash, crash.contains("IllegalStateException: boom"));
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Removes the installed handler so that later tests in the same JVM are not affected.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void nativeLibraryIsExtractedOncePerApkUuid() throws Exception {
        File soFile = new File(dataDir, "external_lib/libwulin.so");
        File uuidFile = new File(context.getFilesDir(), "apk_uuid");
        useApk("one.apk", "lib/armeabi-v7a/libwulin.so", "so 1",
                "assets/StartupConfig.plist", "<plist/>", "assets/apk_uuid", "uuid-1");

        // The first run with uuid-1 copies the library into external_lib and StartupConfig.plist
        // into the files folder, then records uuid-1 in apk_uuid.
        ApplicationHelper.handleApkUUid(context);
        assertEquals("so 1", FileUtils.readFileToString(soFile));
        assertTrue(new File(context.getFilesDir(), "StartupConfig.plist").exists());
        assertEquals("uuid-1", FileUtils.readFileToString(uuidFile));

        // The copy left by the CI service stays while the uuid is unchanged.
        FileUtils.writeStringToFile(soFile, "ci build");
        ApplicationHelper.handleApkUUid(context);
        assertEquals("ci build", FileUtils.readFileToString(soFile));

        // A new uuid makes the next run overwrite the CI copy with the APK's library and record
        // uuid-2.
        useApk("two.apk", "lib/armeabi-v7a/libwulin.so", "so 2",
                "assets/StartupConfig.plist", "<plist/>", "assets/apk_uuid", "uuid-2");
        ApplicationHelper.handleApkUUid(context);
        assertEquals("so 2", FileUtils.readFileToString(soFile));
        assertEquals("uuid-2", FileUtils.readFileToString(uuidFile));
    }

    @Test
    public void apkWithoutTheLibraryWritesNoUuid() throws Exception {
        useApk("nolib.apk", "assets/StartupConfig.plist", "<plist/>", "assets/apk_uuid", "uuid-1");

        ApplicationHelper.handleApkUUid(context);

        assertFalse(new File(context.getFilesDir(), "apk_uuid").exists());
    }

    @Test
    public void bundleIsExtractedOnFirstDeployAndNewVersion() throws Exception {
        File caches = new File(dataDir, "Caches");
        File flag = new File(caches, "bundleVersion");

        // Runs against the test application's own APK, whose bundle carries static_config and
        // version 1.0.0.
        ApplicationHelper.handleBundleVersion(context);
        // The config is saved as static_config.<32 word characters>.xml, and exactly one such file
        // must exist.
        String[] configs = caches.list((dir, name) -> name.matches("static_config\\.\\w{32}\\.xml"));
        assertEquals(1, configs.length);
        File config = new File(caches, configs[0]);
        // substring(14, 46) takes the 32 characters after "static_config." (14 characters long),
        // and these must match the text of static_config.md5.
        assertEquals(configs[0].substring(14, 46),
                FileUtils.readFileToString(new File(caches, "static_config.md5")));
        assertEquals("1.0.0", FileUtils.readFileToString(flag).trim());

        // With the flag unchanged, a second run leaves an edited config in place.
        FileUtils.writeStringToFile(config, "changed");
        ApplicationHelper.handleBundleVersion(context);
        assertEquals("changed", FileUtils.readFileToString(config));

        // An older flag value makes the run extract the bundle again and write 1.0.0 back.
        FileUtils.writeStringToFile(flag, "0.9.0");
        ApplicationHelper.handleBundleVersion(context);
        assertTrue(FileUtils.readFileToString(config).contains("<static_config/>"));
        assertEquals("1.0.0", FileUtils.readFileToString(flag).trim());
    }

    @Test
    public void apkWithoutStaticConfigLeavesTheFlagUnwritten() throws Exception {
        useApk("noconfig.apk", "assets/bundleVersion", "1.0.0");

        ApplicationHelper.handleBundleVersion(context);

        assertFalse(new File(dataDir, "Caches/bundleVersion").exists());
    }

    @Test
    public void luaZipIsUnpackedIntoItsFolder() throws Exception {
        File zip = TestApp.zip(tmp.newFile("src.zip"), "main.lua", "print(1)", "ui/", "ui/a.lua", "a");
        File res = tmp.newFolder("res");

        // Entries land under a folder named after the zip, src, inside the target folder, and
        // folder entries such as ui/ become folders.
        ApplicationHelper.extractLuaZip(zip.getPath(), res.getPath());

        assertEquals("print(1)", FileUtils.readFileToString(new File(res, "src/main.lua")));
        assertEquals("a", FileUtils.readFileToString(new File(res, "src/ui/a.lua")));
    }

    @Test
    public void luaZipEntryOutsideItsFolderIsRefused() throws Exception {
        // An entry whose name climbs out with ../ must raise IOException and leave no file beside
        // the target folder.
        File zip = TestApp.zip(tmp.newFile("src.zip"), "../evil.lua", "x");
        File res = tmp.newFolder("res");

        try {
            ApplicationHelper.extractLuaZip(zip.getPath(), res.getPath());
            fail("no IOException");
        } catch (IOException expected) {
            assertFalse(new File(res, "evil.lua").exists());
        }
    }

    @Test
    public void libraryLoadsFromLibraryPathOrExternalLib() {
        // Loading from the library path succeeds. With true, loading from external_lib fails with
        // UnsatisfiedLinkError until handleApkUUid has copied the library there.
        ApplicationHelper.loadLibrary(context, false);
        try {
            ApplicationHelper.loadLibrary(context, true);
            fail("loaded without external_lib");
        } catch (UnsatisfiedLinkError expected) {
        }
        ApplicationHelper.handleApkUUid(context);
        ApplicationHelper.loadLibrary(context, true);
    }

    @Test
    public void ciServiceReplacesTheLibraryForTheNextStart() throws Exception {
        File soFile = new File(dataDir, "external_lib/libwulin.so");
        FileServer server = new FileServer();
        try {
            server.files.put("/libwulin.so", "ci build 2".getBytes());
            ApplicationHelper.startCiService(context, server.url("/libwulin.so"));
            // The download runs on its own thread, so the test idles until the file holds the new
            // content.
            TestApp.idleUntil(() -> soFile.exists() && readQuietly(soFile).equals("ci build 2"));

            // A 404 makes the download fail. Once the failure is logged, the library keeps its
            // content and the temporary file is gone, leaving one file in external_lib.
            ApplicationHelper.startCiService(context, server.url("/missing.so"));
            TestApp.idleUntil(() -> ShadowLog.getLogsForTag(CIServiceHelper.TAG).stream()
                    .anyMatch(log -> log.msg.startsWith("Unable to fetch")));
            assertEquals("ci build 2", FileUtils.readFileToString(soFile));
            assertEquals(1, soFile.getParentFile().list().length);
        } finally {
            server.stop();
        }
    }

    @Test
    public void appControls() throws Exception {
        // restart and openExplorer start their intents from this launched activity, and its shadow
        // reads them back.
        Activity activity = TestApp.launch().get();

        ApplicationHelper.restart();
        Intent relaunch = shadowOf(activity).getNextStartedActivity();
        assertEquals(WuLin.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ApplicationHelper.openExplorer("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());

        WuLinUtils.setGLFlag(true);
        assertTrue(Cocos2dxActivity.GLFlag);
    }

    private void useApk(String name, String... entries) throws IOException {
        // Points the application's sourceDir at a freshly built zip, so ApplicationHelper reads
        // that zip as the APK.
        context.getApplicationInfo().sourceDir = TestApp.zip(tmp.newFile(name), entries).getPath();
    }

    private static String readQuietly(File file) {
        try {
            // Returns an empty string while the file is missing or unreadable, so the polling
            // condition can be tried again instead of throwing.
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return "";
        }
    }
}
