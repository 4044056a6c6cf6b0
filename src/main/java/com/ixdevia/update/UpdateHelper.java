/*
 * Checks a server for a newer build of the running app and, depending on three flags fixed at
 * build time, prompts the user, downloads at once, or does nothing. Control runs check() →
 * onNewVersion() → download() → onDownloaded(): the reply is compared with the installed
 * versionCode, the APK is fetched on a plain background thread, and the outcome is posted back to
 * the main looper before any UI is touched. An instance holds only immutable configuration, and
 * every download writes the same update.apk.
 */
package com.ixdevia.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.android.http.RequestManager;
import com.android.http.RequestMap;
import com.melsavan.mi.R;

/**
 * 版本检查：向 checkUrl 询问最新版本（code, versionCode, versionName, updateMessage, apkUrl），
 * 比已安装的 versionCode 新时提示更新（isHintNewVersion）或直接下载（isAutoUpdate），
 * 下载完成后打开安装界面（isAutoInstall）。已是最新版本时什么也不做。
 */
public class UpdateHelper {

	private static final String TAG = "UpdateHelper";
	public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
	/** FileProvider 的 authority 后缀（清单中 authorities 为 包名 + 此后缀，路径见 res/xml/update_file_paths.xml） */
	public static final String PROVIDER_SUFFIX = ".updatefileprovider";

	/**
	 * Used for package info, strings, toasts, the prompt dialog and starting the installer; the
	 * dialog needs an Activity context.
	 */
	private final Context context;
	private final String checkUrl;
	private final boolean autoInstall;
	private final boolean hintNewVersion;
	private final boolean autoUpdate;

	private UpdateHelper(Builder builder) {
		context = builder.context;
		checkUrl = builder.checkUrl;
		autoInstall = builder.autoInstall;
		hintNewVersion = builder.hintNewVersion;
		autoUpdate = builder.autoUpdate;
	}

	/**
	 * Defaults are install after download, prompt before download, and no silent download;
	 * checkUrl has no default and stays null unless set.
	 */
	public static class Builder {
		private final Context context;
		private String checkUrl;
		private boolean autoInstall = true;
		private boolean hintNewVersion = true;
		private boolean autoUpdate = false;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder checkUrl(String checkUrl) {
			this.checkUrl = checkUrl;
			return this;
		}

		public Builder isAutoInstall(boolean autoInstall) {
			this.autoInstall = autoInstall;
			return this;
		}

		public Builder isHintNewVersion(boolean hintNewVersion) {
			this.hintNewVersion = hintNewVersion;
			return this;
		}

		public Builder isAutoUpdate(boolean autoUpdate) {
			this.autoUpdate = autoUpdate;
			return this;
		}

		public UpdateHelper build() {
			return new UpdateHelper(this);
		}
	}

	/** 检查新版本；服务器的回复在主线程处理 */
	public void check() {
		// Posts an empty parameter map to checkUrl; the listener never reads the actionId 0, and
		// onRequest does nothing because the check shows no progress UI.
		RequestManager.getInstance().post(checkUrl, new RequestMap(), new RequestManager.RequestListener() {
			@Override
			public void onRequest() {
			}

			@Override
			public void onSuccess(String response, String url, int actionId) {
				try {
					JSONObject json = new JSONObject(response);
					// Both must hold: reply code 200 and a strictly greater versionCode, e.g.
					// server 15 vs installed 14 prompts, 14 vs 14 stays silent. A non-JSON body, a
					// missing key or a failed package lookup throws into the catch below.
					if (json.getInt("code") == 200 && json.getInt("versionCode") > installedVersionCode()) {
						// versionName and apkUrl are required, while a missing updateMessage
						// becomes an empty string.
						onNewVersion(json.getString("versionName"), json.optString("updateMessage"),
								json.getString("apkUrl"));
					}
				} catch (Exception e) {
					// Any parse or lookup failure is only logged; the user sees nothing.
					Log.w(TAG, "bad version reply: " + response, e);
				}
			}

			@Override
			public void onError(String errorMsg, String url, int actionId) {
				Log.w(TAG, "version check failed: " + errorMsg);
			}
		}, 0);
	}

	/**
	 * Reads this app's own versionCode; getPackageInfo's checked NameNotFoundException is why the
	 * method declares throws Exception.
	 */
	private int installedVersionCode() throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	private void onNewVersion(String versionName, String updateMessage, final String apkUrl) {
		// autoUpdate takes precedence over hintNewVersion; with both false a newer version is
		// ignored.
		if (autoUpdate) {
			download(apkUrl);
		} else if (hintNewVersion) {
			// A finishing Activity's window is going away, so the prompt is dropped; a
			// non-Activity context skips this check.
			if (context instanceof Activity && ((Activity) context).isFinishing()) {
				return;
			}
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.update_title, versionName))
					.setMessage(updateMessage)
					.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							download(apkUrl);
						}
					})
					.setNegativeButton(R.string.update_later, null)
					.show();
		}
	}

	/**
	 * 在工作线程中下载安装包，完成后回到主线程。Android 7 起安装界面经 FileProvider 读缓存目录中的文件，
	 * 更早的系统经 file:// 读外部文件目录（没有时用缓存目录）中的文件。
	 */
	private void download(final String apkUrl) {
		Toast.makeText(context, R.string.update_downloading, Toast.LENGTH_SHORT).show();
		File dir = Build.VERSION.SDK_INT >= 24 ? context.getCacheDir() : context.getExternalFilesDir(null);
		// Fixed name, so each download overwrites the previous APK.
		final File apk = new File(dir != null ? dir : context.getCacheDir(), "update.apk");
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Becomes true only after the whole body is copied; a non-200 status or any
				// exception leaves it false.
				boolean ok = false;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
					try {
						// Any final status other than 200 counts as a failed download.
						if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							InputStream in = conn.getInputStream();
							OutputStream out = new FileOutputStream(apk);
							try {
								byte[] buf = new byte[8192];
								int n;
								while ((n = in.read(buf)) != -1) {
									out.write(buf, 0, n);
								}
								ok = true;
							} finally {
								// Output is closed first so the file is flushed before the input
								// stream and connection are released.
								out.close();
								in.close();
							}
						}
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					Log.w(TAG, "download failed: " + apkUrl, e);
				}
				// Effectively final copy so the anonymous Runnable can capture the outcome;
				// posting to the main looper keeps toasts and startActivity off the worker thread.
				final boolean done = ok;
				main.post(new Runnable() {
					@Override
					public void run() {
						onDownloaded(done, apk);
					}
				});
			}
		}).start();
	}

	/**
	 * Runs on the main looper; when ok is false the file may be partial or absent and is never
	 * offered to the installer.
	 */
	private void onDownloaded(boolean ok, File apk) {
		if (!ok) {
			Toast.makeText(context, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
		} else if (autoInstall) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri;
			if (Build.VERSION.SDK_INT >= 24) {
				// The authority must equal the manifest entry, package name plus PROVIDER_SUFFIX,
				// and the file must lie under a path the provider exposes, otherwise getUriForFile
				// throws IllegalArgumentException.
				uri = FileProvider.getUriForFile(context, context.getPackageName() + PROVIDER_SUFFIX, apk);
				// Gives the installer temporary read access to the content URI.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			} else {
				uri = Uri.fromFile(apk);
			}
			intent.setDataAndType(uri, APK_MIME_TYPE);
			// Required because context may not be an Activity, and starting an activity from a
			// non-Activity context without it throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			// With autoInstall off the APK stays where it was written and only its path is shown.
			Toast.makeText(context, context.getString(R.string.update_downloaded, apk.getPath()),
					Toast.LENGTH_LONG).show();
		}
	}
}
