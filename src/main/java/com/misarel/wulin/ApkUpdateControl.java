/*
 * Runs an in-app APK upgrade: callers supply the update URL, size and version, the user confirms,
 * and then two jobs run side by side. One thread copies the installed APK's assets/resource
 * entries into the app's Caches folder, and an AsyncTask downloads the new APK to external storage
 * or that internal folder. The two meet through the static iApkDownloadingResultState (0 pending,
 * 1 APK ready, -1 failed) and isExtracotrOldAPKFinished. The extraction thread waits on that
 * state, then posts messages to a main-looper Handler that updates the progress dialog, offers a
 * retry, or launches the package installer and exits. init must run before any static method,
 * because they all dereference instance, and SetApkUpdateUrl and SetApkSize must run before
 * InstallApk.
 */
package com.misarel.wulin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misarel.android.ApplicationHelper;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.MetaInfo;
import com.misarel.android.ZipExtractor;
import com.misarel.android.utils.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

public class ApkUpdateControl {

	/**
	 * Set by onPause and cleared by onResume; while true, a finished upgrade is deferred and
	 * status is reported through a notification instead.
	 */
	public static boolean isInGround = false;
	/**
	 * Set by the handler when the upgrade succeeds while the app is in the background; onResume
	 * clears it and replays the success message.
	 */
	public static boolean isNeedApkUpGrade = false;

	/**
	 * Error codes kept in errorCode; errorCode starts at 0, which errorString reports the same way
	 * as UNKOWN_ERROR.
	 */
	public static final int NO_SPACE_ERROR = 100;
	public static final int NO_NETWORK_ERROR = 101;
	public static final int UNKOWN_ERROR = 102;

	/**
	 * Values of Message.what read by handler; InnerMsgType_Unknown has no case there, so such
	 * messages are dropped.
	 */
	public static final int InnerMsgType_Unknown = 0;
	public static final int InnerMsgType_ApkUpgradeSucceeded = 1;
	public static final int InnerMsgType_ApkUpgradeFailed = 2;
	public static final int InnerMsgType_ApkUpgradeProgressChanged = 3;
	public static final int InnerMsgType_WaitingExtracting = 4;
	public static final int InnerMsgType_RefuseDownloadApk = 5;
	public static final int InnerMsgType_apkDownloadNotification = 6;

	/**
	 * Cleared when an extraction thread starts and set after its copy loop, even if that loop
	 * threw an IOException, so a failed extraction never stalls the upgrade.
	 */
	private static boolean isExtracotrOldAPKFinished = false;
	/**
	 * Volatile because the UI thread writes it (onPostExecute, openIntentToDownload) while the
	 * extraction thread polls it.
	 */
	private static volatile int iApkDownloadingResultState = 0;

	/**
	 * Assigned by init.
	 */
	protected static ApkUpdateControl instance;

	List<String> __apkDownLoadPathList;

	private Activity context;

	private String apkLocalSavingFile;

	/**
	 * Decides the install route in beginInstallNewApk; only type 1 goes through Install, which
	 * first loosens file permissions.
	 */
	private int downloadPathType = 0; // 0: sdcard; 1: internal data folder

	/**
	 * Total uncompressed size of all APK entries and the running sum so far; their ratio is the
	 * extraction percentage.
	 */
	private long extractorSize = 0;
	private long inExtractorSize = 0;
	/**
	 * Expected APK size in bytes; a file on disk counts as complete only when its length equals
	 * this exactly.
	 */
	private float apkSize = 0;
	/**
	 * The same size in megabytes, cut to two decimals by SetApkSize.
	 */
	private float apkSizeToM = 0;

	private String apkurl;
	private String apkVersion;
	private int errorCode = 0;

	// --------------------------------------------------------------------------
	// UI
	// --------------------------------------------------------------------------
	private Dialog progressDialog;
	private ProgressBar progressBar;
	private TextView progressDisText;
	private TextView progressStateText;

	/**
	 * new Handler() binds to the looper of the thread that calls init, so init must run on the UI
	 * thread for the posted dialogs to work.
	 */
	private Handler uiThreadHandler;

	public void init(Activity a) {
		context = a;
		uiThreadHandler = new Handler();
		instance = this;
	}

	public void onPause(){
		// The handler reads this flag to choose between installing now and deferring.
		isInGround = true;
	}
	public void onResume(){
		// A success that arrived while paused is replayed here, so the installer opens only once
		// the user is back in the app.
		isInGround = false;
		if(isNeedApkUpGrade == true){
			isNeedApkUpGrade = false;
			sendMessage(InnerMsgType_ApkUpgradeSucceeded, 0, 0);
		}
	}
	/**
	 * Returns the first entry whose number before the first dot is at least the screen height;
	 * e.g. height 720 with ["480.0","720.0","1080.0"] gives "720.0". If none fits, the loop ends
	 * on the last entry, and an empty list gives null. A non-numeric prefix throws
	 * NumberFormatException.
	 */
	static String getMatchedResolution(List<String> supportResolutions) {
		int rHeight = MetaInfo.getResolutionHeight();

		String resolution = null;

		for (int i = 0; i < supportResolutions.size(); ++i) {
			resolution = supportResolutions.get(i);
			int sHeight = Integer.parseInt(resolution.split("\\.")[0]);
			if (rHeight <= sHeight) {
				break;
			}
		}

		return resolution;
	}

	/**
	 * The extraction target folder, the same private Caches path used for internal downloads.
	 */
	static String getAssetsFolder() {
		return instance.getStoreDataPath();
	}

	/**
	 * Takes the first resolutions="..." attribute in the config text, splits it on commas, trims
	 * and drops empty items, then picks a match. For example, resolutions="480.0, 720.0," yields
	 * ["480.0","720.0"]. Returns null when the attribute is absent.
	 */
	static String getResolutionFromMainConfig(String config) {
		String matchedResolution;

		Pattern pattern = Pattern.compile("resolutions=\"([^\"]+)\"");
		Matcher m = pattern.matcher(config);

		if (m.find()) {
			String[] ss = m.group(1).split(",");
			List<String> lst = new ArrayList<String>(ss.length);
			for (int i = 0; i < ss.length; ++i) {
				String s = ss[i].trim();
				if (s.length() > 0) {
					lst.add(s);
				}
			}

			matchedResolution = getMatchedResolution(lst);
		} else {
			matchedResolution = null;
		}

		return matchedResolution;
	}



	static String extractAssetsToString(AssetManager manager, String entry)
			throws IOException {
		// The stream is closed in finally, so it is released even when the read throws.
		InputStream in = manager.open(entry);
		try {
			return IOUtils.toString(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}


	/**
	 * Shared between calls; the fixed ID makes each new notification replace the previous one.
	 */
	private static NotificationManager nm;
	private static Notification n;
	private static final int ID = 10;

	public static void notificationToMsg(String msg) {
		// The tap intent is a MAIN/LAUNCHER intent for WuLin with NEW_TASK and
		// RESET_TASK_IF_NEEDED, so tapping brings the game's task back rather than stacking a new
		// screen.
		nm = (NotificationManager) instance.context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		n = new Notification();
		n.icon = R.drawable.icon;
		n.tickerText = msg;
		n.flags = Notification.FLAG_AUTO_CANCEL;
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;

		n.when = System.currentTimeMillis();
		n.defaults = Notification.DEFAULT_LIGHTS;
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);

		intent.setClass(instance.context, WuLin.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		PendingIntent pi = PendingIntent.getActivity(instance.context, 0,
				intent, 0);

		String appName = instance.context.getString(R.string.app_name);
		n.extras.putString(Notification.EXTRA_TITLE, appName);
		n.extras.putString(Notification.EXTRA_TEXT, msg);
		n.contentIntent = pi;
		nm.notify(ID, n);
	}
	
	// --------------------------------------------------------------------------
	// METHODS
	// --------------------------------------------------------------------------
	public static void Install(Context ctx, String strLocalFile) {
		// Makes a private-folder APK readable by the installer through chmodPermissionInternalAPK,
		// then starts an ACTION_VIEW with the APK MIME type and exits the app. Failures in the
		// chmod step are only logged, so the installer is launched regardless.
		Intent intentInstall = new Intent();
		File file = new File(strLocalFile);

		try {
			if(!file.exists()){
				Log.e("", "----------- has been copy to ");
			} else {
				Log.e("", "-----------cunzai ");
			}
			chmodPermissionInternalAPK(strLocalFile);
		} catch (Exception e) {
			Log.e("", e.toString());
		}

		Log.e("", "fl--" + file.getName() + "-dd---" + file.getAbsolutePath()
				+ "-pa-" + file.getPath());
		intentInstall.setAction(Intent.ACTION_VIEW);
		intentInstall.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intentInstall);
		ApplicationHelper.exit();

	}

	/**
	 * Runs the command and returns its whole stderr, then a newline, then its whole stdout as one
	 * string; it returns "" if starting or reading fails. The process is destroyed in finally in
	 * every case.
	 */
	public static String exec(String[] args) {
		String result = "";
		ProcessBuilder processBuilder = new ProcessBuilder(args);
		Process process = null;
		InputStream errIs = null;
		InputStream inIs = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int read = -1;
			process = processBuilder.start();
			errIs = process.getErrorStream();
			while ((read = errIs.read()) != -1) {
				baos.write(read);
			}
			baos.write('\n');
			inIs = process.getInputStream();
			while ((read = inIs.read()) != -1) {
				baos.write(read);
			}
			byte[] data = baos.toByteArray();
			result = new String(data);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (errIs != null) {
					errIs.close();
				}
				if (inIs != null) {
					inIs.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null) {
				process.destroy();
			}
		}

		Log.e("", "----------- exec:" + result);
		return result;
	}

	/**
	 * Mode 701 lets other users traverse the Caches folder without listing it, and 604 lets them
	 * read the APK, which is enough for the installer process to open the file by its path.
	 */
	public static void chmodPermissionInternalAPK(String apkPath) {
		String saveFileDir = instance.getStoreDataPath();
		String command[] = new String[] { "chmod", "701", saveFileDir };
		exec(command);

		command = new String[] { "chmod", "604", apkPath };
		exec(command);
	}

	public static void beginInstallNewApk(String apkPath) {
		// Internal-storage downloads need the permission change in Install; the external path is
		// launched directly, and both routes exit the app.
		if (instance.downloadPathType == 1) {
			Install(instance.context, apkPath);
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(new File(apkPath)),
					"application/vnd.android.package-archive");
			instance.context.startActivity(intent);
			ApplicationHelper.exit();
		}
	}

	/**
	 * Posted to the UI thread because failures are reported from background callbacks; the dialog
	 * cannot be cancelled and its only button ends the process.
	 */
	private void downloadErrorAndQuit() {
		uiThreadHandler.post(new Runnable() {

			public void run() {
				new AlertDialog.Builder(instance.context)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("下载失败")
						.setMessage("网络不太给力,请重新下载..")
						.setCancelable(false)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// 退出游戏
										extractorOldApkCallBack(0);
										instance.context.finish();
										android.os.Process
												.killProcess(android.os.Process
														.myPid());
										System.exit(0);

									}
								}).show();
			}

		});
	}

	/**
	 * Every UI change goes through the main-looper handler, so this may be called from the
	 * download task, the extraction thread or the UI thread.
	 */
	public static void sendMessage(int what, int arg1, int arg2) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		handler.sendMessage(msg);
	}

	/**
	 * Created when the class loads and bound to the main looper, so messages are handled on the UI
	 * thread regardless of sender.
	 */
	public static Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case InnerMsgType_RefuseDownloadApk:
				ApplicationHelper.exit();
				break;
			// Installs the file named by apkLocalSavingFile, which openIntentToDownload must have
			// set before any success is posted.
			case InnerMsgType_ApkUpgradeSucceeded:
				if (isInGround == true) {
					isNeedApkUpGrade = true;
				} else {
					beginInstallNewApk(instance.apkLocalSavingFile);
				}
				break;
			case InnerMsgType_ApkUpgradeProgressChanged:
				if (instance.progressBar != null
						&& instance.progressDisText != null) {
					instance.progressBar.setProgress(msg.arg1);
					// Converts the percentage to megabytes downloaded, rounded to one decimal;
					// e.g. arg1 40 with apkSizeToM 25.5 gives 10.2 and shows "10.2M/25.5M".
					float down = (float) (msg.arg1 / 100.0 * instance.apkSizeToM);
					down = (float) Math.round(down * 10) / 10;
					String disSize = String.valueOf(down) + "M/"
							+ String.valueOf(instance.apkSizeToM) + "M";
					instance.progressDisText.setText(disSize);
				}
				break;
			// Dismisses the progress dialog before choosing the retry or quit dialog from
			// errorCode.
			case InnerMsgType_ApkUpgradeFailed:
				if (isInGround == true) {
					notificationToMsg("新版本下载失败，请点击重新下载更新");
				}
				instance.progressDialog.dismiss();
				instance.showDownloadReTryDialog(instance.errorCode);
				break;
			case InnerMsgType_WaitingExtracting:
				if (instance.progressBar != null
						&& instance.progressDisText != null) {
					instance.progressStateText.setText("解压文件中...");

					// For example, 30 MB of 120 MB extracted gives 25 percent on the bar; the size
					// text is blanked while extracting.
					float per = (float) ((float) instance.inExtractorSize / instance.extractorSize * 100.0);
					instance.progressBar.setProgress((int) per);

					instance.progressDisText.setText("");
				}
				break;
			case InnerMsgType_apkDownloadNotification:
				// A notification only makes sense when the user cannot see the dialog, so none is
				// shown in the foreground.
				if(isInGround ==true){
					notificationToMsg("新版本下载成功，点击安装");
				}
				break;
			}
		};
	};

	public native static void updateApkOverCallBack(int code);

	public static void extractorOldApkCallBack(int code) {
	}

	/**
	 * True when the target already exists; extraction then skips it, so files copied in an earlier
	 * round are not written again.
	 */
	public static boolean nativeCheckFileNeedExtracotrFormOldApk(String filePath) {
		File folder = new File(filePath);
		return folder.exists();
	}

	/**
	 * Sums file lengths recursively; f must be a readable directory, because listFiles returns
	 * null otherwise.
	 */
	public static long getFileSize(File f) throws Exception {
		long size = 0;
		File flist[] = f.listFiles();
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getFileSize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	/**
	 * Starts the extraction thread. It makes one pass over the entries to total their sizes and a
	 * second to copy them, then waits for the download result and posts the final outcome.
	 */
	public static void extractOldAPK() {

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				isExtracotrOldAPKFinished = false;
				String assetsFolder = getAssetsFolder();

				String apkPath = MainActivityHolder.ACTIVITY
						.getApplicationInfo().sourceDir;
				long extarctorSize = 0;
				try {
					ZipExtractor extractor = new ZipExtractor(apkPath);

					Enumeration<? extends ZipEntry> e = extractor.entries();
					while (e.hasMoreElements()) {
						ZipEntry entry = e.nextElement();
						extarctorSize += entry.getSize();
					}
					instance.extractorSize = extarctorSize;
					instance.inExtractorSize = 0;
					e = extractor.entries();
					while (e.hasMoreElements()) {
						ZipEntry entry = e.nextElement();
						if (entry.getName().startsWith("assets/resource")) {
							// substring(6) drops the leading "assets", so "assets/resource/a.png"
							// lands at the Caches path plus "/resource/a.png".
							String targetFile = assetsFolder
									+ entry.getName().substring(6);

							// files already present need no extraction
							if (nativeCheckFileNeedExtracotrFormOldApk(targetFile)) {
								targetFile = null;
							}
							if (targetFile != null) {
								File folder = new File(targetFile)
										.getParentFile();
								if (!folder.exists()) {
									folder.mkdirs();
								}
								extractor.extractFile(entry, targetFile);
							}
						}
						// Every entry counts toward progress, copied or not, so the percentage
						// reaches 100 at the end of the pass.
						instance.inExtractorSize += entry.getSize();
						// Extraction progress is shown only after the download has succeeded;
						// until then the bar keeps showing download progress.
						if (iApkDownloadingResultState == 1) {
							sendMessage(InnerMsgType_WaitingExtracting, 0, 0);
						}
					}
				} catch (IOException e) {
					Log.d("extractOldAPK",
							"extrack apk fail in extact...exception");
					e.printStackTrace();
				}
				isExtracotrOldAPKFinished = true;

				// Polls once a second until onPostExecute or openIntentToDownload sets a nonzero
				// result.
				while (iApkDownloadingResultState == 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.d("extractOldAPK",
								"extrack apk fail in thread sleep :"
										+ iApkDownloadingResultState);
					}
				}
				// all of the download and extract process done
				if (iApkDownloadingResultState == 1) {
					Log.d("extractOldAPK", "extrack apk success and downlad success");
					// Install and notification are sent as separate messages; the handler turns
					// each into an action only according to whether the app is in the background.
					sendMessage(InnerMsgType_ApkUpgradeSucceeded, 0, 0);
					sendMessage(InnerMsgType_apkDownloadNotification, 0, 0);
				} else {
					Log.d("extractOldAPK",
							"extrack apk fail iapkdownloadingResultState error!"
									+ iApkDownloadingResultState);
					sendMessage(InnerMsgType_ApkUpgradeFailed, 0, 0);
				}
			}
		});
		// A new round: the thread must not take the last round's result for this one.
		iApkDownloadingResultState = 0;
		t.start();
	}

	public static void SetApkUpdateUrl(String url) {
		// Stored for openIntentToDownload, which reads it only when a new download starts.
		Log.i("cw__", "apk update url:" + url);
		instance.apkurl = url;
	}

	/**
	 * A file counts as complete only if its byte length exactly equals apkSize, so a partial
	 * download is never reused.
	 */
	private boolean checkTheApkIsEnableUse(String apkPath) {
		File targetFile = new File(apkPath);
		if (targetFile.exists()) {
			long size = targetFile.length();
			if ((float) size == instance.apkSize) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkIsSDCardHaveFullStorage() {
		int sdCardSize = MetaInfo.getSDCardStorage();
		Log.d("apkUpdateControl", "cw___________MetaInfo.getSDCardStorage():"
				+ sdCardSize);
		// Requires free space above the APK size in megabytes plus 10; e.g. 25.5 needs more than
		// 35.5.
		if (sdCardSize > (instance.apkSizeToM + 10)) {
			return true;
		}
		return false;
	}

	public static boolean checkIsIneranlHaveFullStorage() {
		int internalSize = MetaInfo.getInternalStorage();
		Log.d("apkUpdateControl", "cw___________MetaInfo.getInternalStorage():"
				+ internalSize);
		if (internalSize > (instance.apkSizeToM + 10)) {
			return true;
		}
		return false;
	}

	/**
	 * Prefers a complete file in the external tmp folder, then one in internal Caches, and records
	 * which folder it found in downloadPathType. The file name uses instance.apkVersion, not the
	 * argument. Returns null when neither file exists.
	 */
	public static String checkIsHaveDownloadApk(String vesion) {
		String filePath = instance.getSDCardPath() + "/"
				+ MetaInfo.getPackageName() + "_" + instance.apkVersion
				+ ".apk";
		if (instance.checkTheApkIsEnableUse(filePath)) {
			instance.downloadPathType = 0;
		} else {
			filePath = instance.getStoreDataPath() + "/"
					+ MetaInfo.getPackageName() + "_" + instance.apkVersion
					+ ".apk";
			if (instance.checkTheApkIsEnableUse(filePath)) {
				instance.downloadPathType = 1;
			} else {
				filePath = null;
			}
		}
		return filePath;
	}

	public static void InstallApk(String version) throws Exception {
		Log.i("cw__", "InstallApk version:" + version);
		// Stored first, because the download file name and the retry dialog both read apkVersion.
		instance.apkVersion = version;
		instance.showDownloadDialogInBackground(version);
	}

	public static void SetApkSize(float size) {
		Log.i("cw__", "InstallApk size:" + size);
		instance.apkSize = size;
		// Bytes to megabytes, cut to two decimals; e.g. 26,738,688 bytes gives 25.5, and 25.4999
		// would give 25.49.
		instance.apkSizeToM = (float) (instance.apkSize / 1024.0 / 1024.0);
		instance.apkSizeToM = (int) (instance.apkSizeToM * 100.0F) / 100.0F;
	}

	private void showDownloadDialogInBackground(final String version) {
		uiThreadHandler.post(new Runnable() {
			public void run() {
				new AlertDialog.Builder(instance.context)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("新版本更新")
						.setMessage(
								"发现新版本‘"
										+ version
										+ "'大小为:"
										+ instance.apkSizeToM
										+ "Mb, 现在下载吗？")
						.setCancelable(false)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Extraction and download start together; whichever
										// finishes second triggers the final step.
										extractOldAPK();
										openIntentToDownload(version);

									}
								})
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// Declining goes through the handler, which exits the app.
										sendMessage(
												InnerMsgType_RefuseDownloadApk,
												0, 0);
									}
								}).show();
			}
		});
	}

	private String errorString(int errorType) {
		if (errorType == NO_NETWORK_ERROR) {
			return "网络连接错误";
		} else if (errorType == NO_SPACE_ERROR) {
			return "空间不足";
		} else {
			return "未知错误,请检查网络状况";
		}
	}

	private void showDownloadReTryDialog(int errorType) {
		// Unless the failure is lack of space, partial files in both folders are deleted so the
		// completeness check cannot pick up a stale file.
		if (errorType != NO_SPACE_ERROR) {
			String filePath = instance.getSDCardPath() + "/"
					+ MetaInfo.getPackageName() + "_" + instance.apkVersion
					+ ".apk";
			File targetFile = new File(filePath);
			if (targetFile.exists()) {
				targetFile.delete();
			}

			filePath = instance.getStoreDataPath() + "/"
					+ MetaInfo.getPackageName() + "_" + instance.apkVersion
					+ ".apk";
			File storeTargetFile = new File(filePath);
			if (storeTargetFile.exists()) {
				storeTargetFile.delete();
			}
		}

		if (errorType == NO_NETWORK_ERROR) {
			// 网络错误，无法进行更新
			instance.downloadErrorAndQuit();
			return;
		}

		final String errorStr = errorString(errorType) + "是否重试？";
		uiThreadHandler.post(new Runnable() {
			public void run() {

				new AlertDialog.Builder(instance.context)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle("下载失败")
						.setMessage(errorStr)
						.setCancelable(false)
						.setPositiveButton("是",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// A retry restarts both jobs; the result state is reset
										// inside extractOldAPK before its thread starts.
										extractOldAPK();
										openIntentToDownload(instance.apkVersion);
									}
								})
						.setNegativeButton("否",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										sendMessage(
												InnerMsgType_RefuseDownloadApk,
												0, 0);
									}
								}).show();
			}
		});
	}

	public static String getSDCardRoot() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		// Returns null unless external storage is mounted.
		return sdCardExist ? Environment.getExternalStorageDirectory()
				.getAbsolutePath() : null;
	}

	private String getSDCardPath() {
		String sdroot = getSDCardRoot();
		// Falls back to the app files folder when there is no mounted external storage, then
		// creates a tmp subfolder there if missing.
		if (sdroot == null || sdroot.length() == 0) {
			sdroot = MetaInfo.getFilesDir();
		}

		String path = sdroot + "/tmp";
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		return path;
	}

	private String getStoreDataPath() {

		// Built as a fixed path under the app's private data folder, which is why installs from
		// here need the chmod step.
		return "/data/data/" + context.getPackageName() + "/Caches";
	}

	/**
	 * Used for the out-of-space case; its button just tries openIntentToDownload again, which
	 * rechecks free space.
	 */
	private void showDialog(Context context, String title, String msg) {
		new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage(msg)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						openIntentToDownload(instance.apkVersion);
					}
				}).show();
	}

	/**
	 * Downloads url to file off the UI thread, forwards whole-percent progress through the
	 * handler, and records the outcome in iApkDownloadingResultState on the UI thread.
	 */
	static class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {

		private String url;
		private String file;

		/**
		 * The last percentage sent, so repeated values are not posted again.
		 */
		private Integer lastProgress = 0;

		private class ThisProgressListener implements
				HttpUtil.ProgressListener {

			private DownloadApkTask owner;

			public ThisProgressListener(DownloadApkTask _owner) {
				owner = _owner;
			}

			@Override
			public void update(long now, long total) {
				// Adding 0.005 rounds to the nearest percent before truncation; e.g. 0.996 becomes
				// 1.001, which gives 100.
				double percent = 1.0 * now / total + 0.005;
				owner.publishProgress((int) (100 * percent));
			}
		}

		private ThisProgressListener listener;

		public DownloadApkTask(Context context, String url, String file) {
			this.url = url;
			this.file = file;

			listener = new ThisProgressListener(this);
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				// The varargs parameter is not read; url and file come from the constructor. Any
				// exception becomes a false result.
				sendMessage(InnerMsgType_ApkUpgradeProgressChanged, 0, 0);
				HttpUtil.download(url, file, listener);
				sendMessage(InnerMsgType_ApkUpgradeProgressChanged, 100, 0);
				return true;
			} catch (Exception ex) {
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			Integer value = progress[0];
			if (value != lastProgress) {
				sendMessage(InnerMsgType_ApkUpgradeProgressChanged, value, 0);
				lastProgress = value;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread; setting the state releases the waiting extraction thread, and
			// if extraction is still running the dialog switches to extracting.
			if (result == true) {
				Log.d("cw______", "apk download success");
				iApkDownloadingResultState = 1;
				if (isExtracotrOldAPKFinished == false) {
					sendMessage(InnerMsgType_WaitingExtracting, 0, 0);
				}
			} else {
				Log.d("cw______", "apk download result:" + result);
				// A state of -1 makes the extraction thread post the failure message.
				iApkDownloadingResultState = -1;
			}
		}
	}

	private void openIntentToDownload(String version) {

		String apkPath = checkIsHaveDownloadApk(version);
		// A complete file from an earlier round is reused: the result is marked ready at once, and
		// the extracting dialog appears only if extraction is still running.
		if (apkPath != null) {
			instance.apkLocalSavingFile = apkPath;
			iApkDownloadingResultState = 1;
			if (isExtracotrOldAPKFinished == false) {
				showDownloadExtracotrAPK();
				sendMessage(InnerMsgType_WaitingExtracting, 0, 0);
			}
		} else {
			boolean isSDCardHaveFullStorage = checkIsSDCardHaveFullStorage();
			// External storage is preferred; internal Caches is used only when external space is
			// short.
			if (isSDCardHaveFullStorage) {
				instance.downloadPathType = 0;
				apkLocalSavingFile = instance.getSDCardPath() + "/"
						+ MetaInfo.getPackageName() + "_"
						+ instance.apkVersion + ".apk";
			} else {
				boolean isInteranlHaveFullStorage = checkIsIneranlHaveFullStorage();
				if (isInteranlHaveFullStorage) {
					instance.downloadPathType = 1;
					apkLocalSavingFile = instance.getStoreDataPath() + "/"
							+ MetaInfo.getPackageName() + "_"
							+ instance.apkVersion + ".apk";
				} else {
					// SD卡和本地空间都不够
					instance.errorCode = NO_SPACE_ERROR;
					showDialog(instance.context, "新版本下载失败",
							"创建临时下载目录失败，请确认是否有足够空间");
					return;
				}
			}

			Log.d("cw______", "apk saving file path:" + apkLocalSavingFile);

			String url = instance.apkurl;

			// Cleared again so the extraction thread keeps waiting until this task reports.
			iApkDownloadingResultState = 0;
			try {
				showDownloadExtracotrAPK();
				DownloadApkTask task = new DownloadApkTask(instance.context,
						url, apkLocalSavingFile);
				task.execute();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void showDownloadExtracotrAPK() {
		final LayoutInflater inflater = (LayoutInflater) instance.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.downloadingbar, null);

		// The views are kept in instance fields because the handler updates them from messages.
		instance.progressBar = (ProgressBar) view
				.findViewById(R.id.progressBar);
		instance.progressStateText = (TextView) view
				.findViewById(R.id.textView);
		instance.progressDisText = (TextView) view
				.findViewById(R.id.textView1);

		String disSize = String.valueOf(0) + "M/"
				+ String.valueOf(instance.apkSizeToM) + "M";
		instance.progressDisText.setText(disSize);

		try {

			instance.progressDialog = new AlertDialog.Builder(instance.context)
					.setTitle("下载新版本").setMessage("").setCancelable(false)
					.setView(view).show();
			WindowManager manage = instance.context.getWindowManager();
			Display display = manage.getDefaultDisplay();
			int screenHeight = display.getHeight();// 得到屏幕的高度
			int screenWidth = display.getWidth();// 得到屏幕的宽度
			// Scales a 1280x720 reference to an 800x480 dialog; e.g. a 1920x1080 screen gives
			// 1200x720.
			float disW = (float) (screenWidth / 1280.0 * 800.0);
			float disH = (float) (screenHeight / 720.0 * 480.0);

			WindowManager.LayoutParams lp = instance.progressDialog.getWindow()
					.getAttributes();
			lp.x = 0;
			lp.y = 0;
			instance.progressDialog.onWindowAttributesChanged(lp);
			instance.progressDialog.getWindow().setLayout((int) disW, (int) disH);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
