package app.vpn.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import i3.i_2;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import u.d0_2;

/** Installs an APK file through the system installer. */
public abstract class ApkInstaller {

	/**
	 * Serves the APK through this app's FileProvider as a content URI, lets every matching
	 * installer read it, and starts the install screen. Throws IllegalArgumentException if the
	 * file is missing, is not a regular file, or lies outside every configured root.
	 */
	public static void installApk(Activity activity, String path) {
		v3.g_2.e("activity", activity);
		v3.g_2.e("path", path);
		File file = new File(path);
		if (!file.exists() || !file.isFile()) {
			throw new IllegalArgumentException("APK не найден: " + path);
		}
		h0.a_2 provider =
				FileProvider.c(activity, activity.getPackageName() + ".fileprovider");
		String canonicalPath;
		try {
			canonicalPath = file.getCanonicalPath();
		} catch (IOException e) {
			throw new IllegalArgumentException(
					"Failed to resolve canonical path for " + file);
		}
		Map.Entry entry = null;
		// Picks the root with the longest path that prefixes the file. Appending '/' stops a root
		// "/files/a" from matching "/files/ab/x.apk".
		for (Map.Entry candidate : (Set<Map.Entry>) provider.b.entrySet()) {
			String candidatePath = ((File) candidate.getValue()).getPath();
			if (FileProvider.a(canonicalPath).startsWith(FileProvider.a(candidatePath) + '/')
					&& (entry == null
							|| candidatePath.length() > ((File) entry.getValue()).getPath().length())) entry = candidate;
		}
		if (entry == null) {
			throw new IllegalArgumentException(
					d0_2.c("Failed to find configured root that contains ", canonicalPath));
		}
		String rootPath = ((File) entry.getValue()).getPath();
		// Example: root "/data/files" and file "/data/files/apk/a.apk" give "apk/a.apk".
		String relativePath =
				rootPath.endsWith("/") ? canonicalPath.substring(rootPath.length()) : canonicalPath.substring(rootPath.length() + 1);
		StringBuilder sb = new StringBuilder();
		sb.append(Uri.encode((String) entry.getKey()));
		sb.append('/');
		// "/" stays unencoded so subdirectories remain path segments.
		sb.append(Uri.encode(relativePath, "/"));
		Uri uri =
				new Uri.Builder()
						.scheme("content")
						.authority(provider.a)
						.encodedPath(sb.toString())
						.build();
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// 1 is FLAG_GRANT_READ_URI_PERMISSION. 268435456 is FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(1);
		intent.addFlags(268435456);
		PackageManager packageManager = activity.getPackageManager();
		List<ResolveInfo> handlers =
				packageManager.queryIntentActivities(intent, 65536);
		v3.g_2.d("queryIntentActivities(...)", handlers);
		for (ResolveInfo resolveInfo : handlers) {
			// Grants read access to each candidate explicitly, so whichever installer opens the
			// intent can read the file.
			activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, 1);
		}
		activity.startActivity(intent);
	}

	public static String getInstallerPackage(Activity activity) {
		v3.g_2.e("activity", activity);
		PackageManager packageManager = activity.getPackageManager();
		String packageName = activity.getPackageName();
		try {
			// On API 30 and later, falls back to the initiating package when no installing package
			// is recorded. Any failure yields null.
			if (Build.VERSION.SDK_INT >= 30) {
				InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
				String installingPackageName = installSourceInfo.getInstallingPackageName();
				return installingPackageName == null
						? packageManager.getInstallSourceInfo(packageName).getInitiatingPackageName()
						: installingPackageName;
			}
			return packageManager.getInstallerPackageName(packageName);
		} catch (Throwable unused) {
			return null;
		}
	}

	public static final Set STORE_PACKAGES = i_2.k(new String[] {"com.android.vending", "com.google.android.feedback"});
}
