/*
 * Prepares and controls the native side of an Android app at startup and shutdown. handleApkUUid
 * copies libwulin.so and StartupConfig.plist out of the APK into the app data directory, and
 * loadLibrary(true) loads the library from that copy. handleBundleVersion compares the
 * bundleVersion asset with a copy under Caches and, when they differ, extracts the static_config
 * assets and rewrites the flag files. The crash handler, restart, exit and openExplorer all act
 * through MainActivityHolder.ACTIVITY, which must be set before they run. Most failures are logged
 * rather than thrown to the caller.
 */
package com.misarel.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import com.misarel.android.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

public class ApplicationHelper {
    static final String TAG = ApplicationHelper.class.getName();
    /**
     * Used both as the file name extracted into external_lib and as the entry name inside the
     * APK's lib/<abi>/ folder, so the two stay in step.
     */
    public static final String SO_NAME = "libwulin.so";
    /**
     * Folder names are resolved against the parent of getFilesDir(), the app's data directory, not
     * inside files/.
     */
    public static final String RES_CACHE_FOLDER = "Caches";
    public static final String APP_ASSETS_FOLDER = "Assets";

    public static final String BUNDLE_VERSION_FILENAME = "bundleVersion";
    public static final String LUA_FLAG_FILENAME = "luaflag.md5";
    /**
     * Holds the 32 characters cut from the static config file name just before its 4-character
     * extension (see handleBundleVersion).
     */
    public static final String STATIC_CONFIG_FLAG_FILENAME = "static_config.md5";


    /**
     * Enable capturing Java crash exception by setting
     * Thread.UncaughtExceptionHandler.
     * Crash callstacks will be put in 'ANDROID_JAVA_(seconds since epoch).crash' file.
     *
     * @param context application context
     */
    public static void initJavaCrashHandler(final Context context) {
        // Replaces the process-wide default handler, so it runs on whichever thread threw the
        // uncaught exception.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                // mkdirs() result is not checked; if the folder cannot be made, the write below
                // fails and only that failure is logged.
                File dir = new File("/data/data/" + context.getPackageName()
                        + "/errorlogs");
                dir.mkdirs();

                StringWriter info = new StringWriter();
                // The thread name goes first, and the stack trace is appended to the same
                // StringWriter through the PrintWriter.
                info.write(thread.getName() + " crashed\n");
                PrintWriter printer = new PrintWriter(info);
                ex.printStackTrace(printer);
                String error = info.toString();
                Log.e(TAG, error);
                // Seconds resolution: two crashes in the same second produce the same name, and
                // the second file overwrites the first.
                long second = System.currentTimeMillis() / 1000L;
                File writeTo = new File(dir, "ANDROID_JAVA_" + second + ".crash");

                try {
                    FileUtils.writeStringToFile(writeTo, error);
                } catch (IOException e) {
                    Log.e(TAG, "write crash file error", e);
                }
                // exit() kills the process from the UI thread; if the crash was on the UI thread,
                // runOnUiThread runs the kill at once.
                ApplicationHelper.exit();
            }
        });
    }


    /**
     * Skips extraction only when the cached apk_uuid file, the APK's UUID and the extracted .so
     * all exist and the UUIDs match. Otherwise it extracts the native library and
     * StartupConfig.plist again.
     */
    public static void handleApkUUid(final Context context) {

        ZipExtractor apkExtractor = null;
        try {
            File apkUUIDFile = new File(context.getFilesDir(), "apk_uuid");

            boolean needExtractFile = true;
            String apkUUID = null;
            try {
                final String apkPath = context.getApplicationInfo().sourceDir;
                apkExtractor = new ZipExtractor(apkPath);

                // apk UUID is put in apk assets/apk_uuid file
                final String apkUUIDEntryName = "assets/apk_uuid";
                // Without an assets/apk_uuid entry, apkUUID stays null, so the check below never
                // passes and the files are extracted again on every call.
                if (apkExtractor.exists(apkUUIDEntryName)) {
                    apkUUID = apkExtractor.extractFileToString(apkUUIDEntryName);
                }

                File soFileDir = new File(context.getFilesDir().getParentFile(),
                        "external_lib");
                File soFile = new File(soFileDir, SO_NAME);
                if (apkUUIDFile.exists() == true && apkUUID != null && soFile.exists() == true) {
                    String cachedUUID = FileUtils.readFileToString(apkUUIDFile);
                    if (cachedUUID.equals(apkUUID)) {
                        Log.i(TAG, "no need extracting so file");
                        needExtractFile = false;
                    }
                }

                if (needExtractFile) {
                    Log.i(TAG, "extracting so file");
                    String absPath = soFile.getAbsolutePath();

                    // mkdir() creates only the last level, external_lib, under the app data
                    // directory.
                    if (!soFileDir.exists() && !soFileDir.mkdir()) {
                        throw new IOException("Error when make folder '" + soFileDir.getPath() + "'");
                    }

                    // For example, an ABI of arm64-v8a gives "lib/arm64-v8a/libwulin.so".
                    String soFilePath =
                            "lib/" + MetaInfo.getCpuAbi()
                                    + "/"
                                    + ApplicationHelper.SO_NAME;
                    apkExtractor.extractFile(soFilePath, absPath);
                    String sname = "StartupConfig.plist";
                    Log.i(TAG, "extracting " + sname);
                    apkExtractor.extractFile(
                            "assets/" + sname,
                            new File(context.getFilesDir(), sname)
                                    .getAbsolutePath());

                    // The UUID is cached only after both extractions succeed. A failure partway
                    // throws before this line, so the next call retries.
                    if (apkUUID != null) {
                        FileUtils.writeStringToFile(apkUUIDFile, apkUUID);
                    }
                }

            } catch (Exception e) {
                // Any failure, including opening the APK, is only logged. The caller cannot tell,
                // and loadLibrary(true) may then find no file.
                Log.e(TAG, "Unable to extract files from apk",
                        e);
            }
        } finally {
            // The extractor is closed on every path, including when its constructor threw, in
            // which case it is still null.
            if (apkExtractor != null) {
                try {
                    apkExtractor.close();
                } catch (IOException e) {
                    Log.e(TAG, "close zip extractor error", e);
                }
            }
        }
    }

    /**
     * The true branch loads the copy that handleApkUUid placed in external_lib, so that method
     * must have run first. The false branch uses the normal lookup, which resolves "wulin" to
     * libwulin.so.
     */
    public static void loadLibrary(Context context, boolean useCiService) {
        if (useCiService) {
            File soFileDir = new File(context.getFilesDir().getParentFile(), "external_lib");
            File soFile = new File(soFileDir, SO_NAME);
            String absPath = soFile.getAbsolutePath();
            java.lang.System.load(absPath);
        } else {
            java.lang.System.loadLibrary("wulin");
        }
    }

    /***
     *
     * 判断是否需要解压新的Assets目录
     */
    public static void handleBundleVersion(final Context context) {

        String resAssetsPath = context.getFilesDir().getParentFile().getAbsolutePath()
                + File.separator + ApplicationHelper.APP_ASSETS_FOLDER;
        // Caches holds both the extracted static_config files and the bundleVersion flag that
        // records which bundle they came from.
        String resCachePath = context.getFilesDir().getParentFile().getAbsolutePath()
                + File.separator + ApplicationHelper.RES_CACHE_FOLDER;

        boolean shouldUpdateResource = false;
        File staticLinkFile = null;
        ZipExtractor apkExtractor = null;
        AssetManager assetManager = context.getAssets();
        try {

            // If assets/bundleVersion is missing, open throws an IOException. It is caught at the
            // end, so nothing is extracted and no flag is written.
            String bundleVersionFromApk = extractAssetsToString(assetManager,
                    ApplicationHelper.BUNDLE_VERSION_FILENAME);
            // Both sides are trimmed, so a trailing newline in either file does not force a
            // re-extraction.
            bundleVersionFromApk = bundleVersionFromApk.trim();
            File flagFile = new File(resCachePath,
                    ApplicationHelper.BUNDLE_VERSION_FILENAME);

            if (flagFile.exists()) {
                try {
                    String bundleVersionFromCache = FileUtils.readFileToString(flagFile);
                    bundleVersionFromCache = bundleVersionFromCache.trim();
                    shouldUpdateResource = !bundleVersionFromApk.equals(bundleVersionFromCache);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to open bundle_version file", e);
                    // An unreadable cached flag is treated as outdated, and the bundle is
                    // extracted again.
                    shouldUpdateResource = true;
                }

                if (shouldUpdateResource) {
                    Log.i(TAG, "Bundle exists, need upgrading");
                }

            } else {
                shouldUpdateResource = true;
                Log.i(TAG, "First deploy, extracting bundle");
            }

            if (shouldUpdateResource) {

                final String apkPath = context.getApplicationInfo().sourceDir;
                Log.i(TAG, "apkPath is " + apkPath);
                apkExtractor = new ZipExtractor(apkPath);

                final String apkEntryPrefix = "assets/";
                // Walks every entry in the APK; only names that match the pattern below are
                // extracted.
                Enumeration<? extends ZipEntry> entries = apkExtractor.entries();
                String staticConfigFileName = null;

                // matches() needs the whole name, so only entries whose path under "assets/"
                // starts with "static_config" are copied. Caches/bundleVersion is the flag itself,
                // written below once they are.
                Pattern pattern = Pattern.compile(apkEntryPrefix + "static_config.*");
                String staticConfigRelativePathPrefix = apkEntryPrefix + "static_config.";
                String luaZipFileRelativePathPrefix = apkEntryPrefix + "src.";

                while (entries.hasMoreElements()) {
                    ZipEntry ze = entries.nextElement();
                    if (!pattern.matcher(ze.getName()).matches()) {
                        continue;
                    }
                    // Strips the "assets/" prefix: assets/static_config.x.xml becomes
                    // <data>/Caches/static_config.x.xml.
                    String targetPathInCaches = resCachePath + File.separator + ze.getName().substring(apkEntryPrefix.length());
                    File targetFile = new File(targetPathInCaches);
                    String filename = targetFile.getName();

                    if (ze.getName().startsWith(luaZipFileRelativePathPrefix)
                            && filename.endsWith(".zip") && filename.length() == 40) {
                        targetFile.getAbsolutePath();
                    }

                    //静态配置文件
                    if (ze.getName().startsWith(staticConfigRelativePathPrefix)
                            && filename.endsWith(".xml") && filename.length() == 50) {
                        // The name must be 50 characters: "static_config." (14), plus 32, plus
                        // ".xml" (4). If several entries qualify, the last one in zip order wins.
                        staticConfigFileName = targetFile.getAbsolutePath();
                    }

                    // Creates any parent folders the entry's relative path needs before writing
                    // the file.
                    FileUtils.ensureFolder(targetFile.getParentFile());
                    apkExtractor.extractFile(ze, targetFile.getAbsolutePath());
                }

                // Returning here leaves the bundleVersion flag unwritten, so the next call runs
                // the whole extraction again.
                if (staticConfigFileName == null) {
                    Log.e(TAG, "can not find static config file!");
                    return;
                }

                staticLinkFile = new File(resCachePath, STATIC_CONFIG_FLAG_FILENAME);
                // For a name "static_config.<32 chars>.xml", the end index length-4 drops ".xml"
                // and the start index length-36 keeps exactly the 32 characters before it.
                String staticConfigMd5 = staticConfigFileName.substring(staticConfigFileName.length() - 32 - 4,
                        staticConfigFileName.length() - 4);
                FileUtils.writeStringToFile(staticLinkFile, staticConfigMd5);
                // The version flag is written last, so an interrupted extraction is not recorded
                // as done and is repeated on the next launch.
                FileUtils.writeStringToFile(flagFile, bundleVersionFromApk);
            }

        } catch (IOException ioe) {
            Log.e(TAG, "Unable to extract assets from apk", ioe);
        } finally {
            // The extractor is opened only when an update is needed, so it may still be null here.
            if (apkExtractor != null)
                try {
                    apkExtractor.close();
                } catch (IOException e) {
                    Log.e(TAG, "close zip extractor error", e);
                }
        }
    }

    /**
     * Unpacks the zip into resFolderPath/<zip name without ".zip">. The name must be at least 4
     * characters, or substring throws StringIndexOutOfBoundsException.
     */
    static void extractLuaZip(String zipPath, final String resFolderPath)
            throws IOException {

        // create a new file with zip name
        File luaZipFile = new File(zipPath);
        final String luaFolderName = luaZipFile.getName();

        final String folderPathToExtract = resFolderPath + File.separator
                + luaFolderName.substring(0, luaFolderName.length() - ".zip".length());
        // get folder
        File luaFolder = new File(folderPathToExtract);

        // if folder does not exist, create one
        if (!luaFolder.exists()) {
            // The mkdirs() result is not checked; a later write into the folder would fail
            // instead.
            luaFolder.mkdirs();
        }

        // The trailing separator stops a sibling folder such as "srcX2" from matching the prefix
        // of "srcX". Entries using ".." to resolve outside the folder stop extraction with an
        // IOException, and files already written stay.
        final String canonicalFolderPath = luaFolder.getCanonicalPath() + File.separator;

        // unzip zip file in folder just created.
        ZipExtractor zipExtractor = new ZipExtractor(luaZipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zipExtractor.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File entryFile = new File(folderPathToExtract + File.separator
                        + entry.getName());
                if (!entryFile.getCanonicalPath().startsWith(canonicalFolderPath)) {
                    throw new IOException("Zip entry '" + entry.getName()
                            + "' is outside of folder '" + folderPathToExtract + "'");
                }
                FileUtils.ensureFolder(entryFile.getParentFile());
                zipExtractor.extractFile(entry, entryFile.getAbsolutePath());
            }
        } finally {
            // The zip is closed even when the path check above throws partway through.
            zipExtractor.close();
        }
    }


    /**
     * Reads the whole asset into one String using IOUtils' default-charset conversion. The stream
     * is closed quietly, so close errors do not hide the result or the read exception.
     */
    static String extractAssetsToString(AssetManager assetManager, String relativePath) throws IOException {
        InputStream in = assetManager.open(relativePath);
        try {
            return IOUtils.toString(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Start CiService. Initialization errors are logged.
     *
     * @param context application context
     * @param url     value passed to CIServiceHelper.init
     */
    public static void startCiService(Context context, String url) {
        // Any exception from init or startService is logged and swallowed, so startup goes on
        // without the service.
        try {
            CIServiceHelper helper = CIServiceHelper.init(context, url);
            helper.startService();
        } catch (Exception e) {
            Log.e(TAG, "Unable to initialize ci service", e);
        }
    }

    public static void restart() {
        Log.i(TAG, "cw__________________restart ...");

        // ACTIVITY must be set beforehand, or this line throws a NullPointerException.
        final Activity activity = MainActivityHolder.ACTIVITY;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.i(TAG, "packageName ..." + activity.getPackageName());

                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(
                        activity.getPackageName());

                // The relaunch intent is started first; exit() is then called from the UI thread,
                // so its kill runs at once.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(intent);
                exit();
            }
        });
    }

    public static void exit() {
        final Activity activity = MainActivityHolder.ACTIVITY;
        // Called from any thread, the kill is posted to the activity's UI thread; called from the
        // UI thread, it runs immediately.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int pid = android.os.Process.myPid();
                Log.i(TAG, "exit ..., pid: " + pid);
                android.os.Process.killProcess(pid);
            }
        });
    }

    public static void ExitMyApp()
    {
        Log.i(TAG, "ExitMyApp ........................");
        try {
            // A failing finish, for example with no activity set, is only logged. The finally
            // block still kills the process.
            MainActivityHolder.ACTIVITY.finish();
        } catch (Exception e) {
            Log.i(TAG, "ExitMyApp Error ................");
        }
        finally {
            int pid = android.os.Process.myPid();
            Log.i(TAG, "exit ..., pid: " + pid);
            android.os.Process.killProcess(pid);
            // Only reached if killProcess has not already ended the process.
            System.exit(0);
        }
    }

    public static void openExplorer(final String url) {
        final Activity activity = MainActivityHolder.ACTIVITY;
        // The intent is built and started on the UI thread with ACTION_VIEW, so the system picks
        // whichever app handles the parsed URI.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent it = new Intent();
                it.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                it.setData(content_url);
                activity.startActivity(it);
            }
        });
    }


}
