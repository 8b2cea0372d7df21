/*
 * Drives ApkUpdateControl's update flow under Robolectric. InstallApk offers a dialog on the main
 * looper. Accepting it extracts the running APK's resources into Caches and downloads the new APK
 * from a local FileServer to the SD card, or to the data folder's Caches when the SD card has no
 * room. It then starts an install intent and kills the process. The tests fake storage through
 * ShadowEnvironment and ShadowStatFs, reset ApkUpdateControl's static flags in setUp, and restore
 * the APK path and the data folder in tearDown.
 */
package com.misarel.wulin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misarel.android.FileServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateControlTest {

    private static final String PACKAGE = "com.misarel.wulin";
    /**
     * The app's data folder, which holds Caches. It is deleted after each test so one test's files
     * do not affect the next.
     */
    private static final File STORE = new File("/data/data/" + PACKAGE);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<Activity> controller;
    private Activity activity;
    private FileServer server;
    private String apkPath;
    /**
     * 3 × 512 × 1024 = 1,572,864 bytes, shown as 1.5Mb in the offer dialog and as 1.5M in the
     * progress text.
     */
    private final byte[] apk = new byte[3 * 512 * 1024];
    private File sdApk;

    @Before
    public void setUp() throws Exception {
        // These static flags outlive a test, so they are reset before each one.
        ApkUpdateControl.isInGround = false;
        ApkUpdateControl.isNeedApkUpGrade = false;
        // A mounted SD card with registered room makes the SD card the default download target.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        giveRoom(Environment.getExternalStorageDirectory());

        controller = TestApp.launch();
        activity = controller.get();
        // Saved so tearDown can restore it after a test points sourceDir at a zip built in the
        // temporary folder.
        apkPath = activity.getApplicationInfo().sourceDir;
        // Seed 7 gives the same bytes on every run, and the downloaded file is compared with them
        // byte for byte.
        new Random(7).nextBytes(apk);
        server = new FileServer();
        server.files.put("/update.apk", apk);
        ApkUpdateControl.SetApkUpdateUrl(server.url("/update.apk"));
        // The size set here is what the offer dialog reports.
        ApkUpdateControl.SetApkSize(apk.length);
        // The expected SD target is tmp/<package>_<version>.apk, with version "2.0" from
        // offerUpdate.
        sdApk = new File(Environment.getExternalStorageDirectory(), "tmp/" + PACKAGE + "_2.0.apk");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        activity.getApplicationInfo().sourceDir = apkPath;
        FileUtils.deleteDirectory(STORE);
    }

    @Test
    public void acceptedUpdateExtractsResourcesDownloadsAndInstalls() throws Exception {
        // The running APK becomes a zip with two entries under assets/resource and one outside it.
        // Only the resource entries land in Caches/resource, and caches.list() showing just
        // "resource" proves other.txt was not extracted.
        activity.getApplicationInfo().sourceDir = TestApp.zip(tmp.newFile("old.apk"),
                "assets/resource/a.txt", "new a", "assets/resource/b.txt", "new b",
                "assets/other.txt", "other").getPath();
        File caches = new File(STORE, "Caches");
        // An existing b.txt must survive the extraction unchanged ("kept"), while a.txt, which is
        // absent, is written.
        com.misarel.android.utils.FileUtils.writeStringToFile(new File(caches, "resource/b.txt"), "kept");

        AlertDialog dialog = offerUpdate();
        assertEquals("新版本更新", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("2.0'大小为:1.5Mb"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent install = awaitInstall();
        assertEquals(Uri.fromFile(sdApk), install.getData());
        assertArrayEquals(apk, FileUtils.readFileToByteArray(sdApk));
        assertEquals("new a", FileUtils.readFileToString(new File(caches, "resource/a.txt"), StandardCharsets.UTF_8));
        assertEquals("kept", FileUtils.readFileToString(new File(caches, "resource/b.txt"), StandardCharsets.UTF_8));
        assertArrayEquals(new String[] {"resource"}, caches.list());

        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        // After a completed download the progress bar stands at 100.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progressBar)).getProgress());
        // Progress reaches the dialog as a message on the main looper, so the text changes only
        // after idle runs it.
        ApkUpdateControl.sendMessage(ApkUpdateControl.InnerMsgType_ApkUpgradeProgressChanged, 50, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.8M/1.5M", ((TextView) progress.findViewById(R.id.textView1)).getText().toString());
    }

    @Test
    public void refusedUpdateExits() throws Exception {
        offerUpdate().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Refusing kills the process, and the server's request counter stays 0, so no download was
        // attempted.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertEquals(0, server.requests.get());
    }

    @Test
    public void apkAlreadyDownloadedIsInstalledWithoutDownloading() throws Exception {
        // A file already at the SD target path with the expected bytes is installed straight away,
        // with no request to the server.
        FileUtils.writeByteArrayToFile(sdApk, apk);

        offerUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(Uri.fromFile(sdApk), awaitInstall().getData());
        assertEquals(0, server.requests.get());
    }

    @Test
    public void failedDownloadOffersARetry() throws Exception {
        // With no files served, the download fails and a failure dialog appears. Its positive
        // button retries once the file is served again.
        server.files.clear();
        offerUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TestApp.idleUntil(() -> "下载失败".equals(latestTitle()));
        server.files.put("/update.apk", apk);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(Uri.fromFile(sdApk), awaitInstall().getData());
        assertArrayEquals(apk, FileUtils.readFileToByteArray(sdApk));
    }

    @Test
    public void withoutRoomOnTheSdCardTheDataFolderIsUsed() throws Exception {
        // Removing the SD card's stats leaves it no room. The data folder has no stats registered
        // yet either, so the first attempt ends in a failure dialog. After room is given to the
        // data folder, the retry stores the APK in Caches.
        ShadowStatFs.unregisterStats(Environment.getExternalStorageDirectory());
        // On a device handleBundleVersion has made the data folder's Caches.
        File caches = new File(STORE, "Caches");
        caches.mkdirs();

        offerUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("新版本下载失败", latestTitle());

        giveRoom(Environment.getDataDirectory());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File stored = new File(caches, PACKAGE + "_2.0.apk");
        assertEquals(Uri.fromFile(stored), awaitInstall().getData());
        assertArrayEquals(apk, FileUtils.readFileToByteArray(stored));
    }

    @Test
    public void downloadFinishedInTheBackgroundWaitsForResume() throws Exception {
        offerUpdate().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pausing before the download ends makes completion post a notification instead of
        // starting the install. Resuming then starts the install.
        controller.pause();

        NotificationManager manager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        TestApp.idleUntil(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("新版本下载成功，点击安装", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.app_name),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(WuLin.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // While paused, no install activity is started.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        controller.resume();
        assertEquals(Uri.fromFile(sdApk), awaitInstall().getData());
    }

    @Test
    public void resourceHelpers() throws Exception {
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // With a screen height h of 800, "790.a, 810.b,820.c" gives "810.b" and "780.a,790.b"
        // gives "790.b". Spaces after commas are accepted. A tag without resolutions gives null.
        assertEquals((h + 10) + ".b", ApkUpdateControl.getResolutionFromMainConfig(
                "<main resolutions=\"" + (h - 10) + ".a, " + (h + 10) + ".b," + (h + 20) + ".c\"/>"));
        assertEquals((h - 10) + ".b", ApkUpdateControl.getResolutionFromMainConfig(
                "<main resolutions=\"" + (h - 20) + ".a," + (h - 10) + ".b\"/>"));
        assertNull(ApkUpdateControl.getResolutionFromMainConfig("<main/>"));

        File folder = tmp.newFolder("sized");
        FileUtils.writeByteArrayToFile(new File(folder, "a"), new byte[100]);
        FileUtils.writeByteArrayToFile(new File(folder, "sub/b"), new byte[23]);
        // getFileSize sums files in subfolders too: 100 + 23 = 123 bytes.
        assertEquals(123, ApkUpdateControl.getFileSize(folder));
    }

    private AlertDialog offerUpdate() throws Exception {
        // InstallApk posts its dialog to the main looper, so idle must run before the dialog
        // exists.
        ApkUpdateControl.InstallApk("2.0");
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private Intent awaitInstall() throws InterruptedException {
        // The install activity may be started after work on other threads, so the main looper is
        // run until it appears.
        TestApp.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Starting the installer goes together with killing the app's own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        return install;
    }

    private static String latestTitle() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    private static void giveRoom(File path) {
        // Registers the path with 100,000 total, free and available blocks, enough room for the
        // 1.5 MB download.
        ShadowStatFs.registerStats(path, 100_000, 100_000, 100_000);
    }
}
