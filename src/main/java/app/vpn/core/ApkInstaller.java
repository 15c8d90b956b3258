/*
 * Hands an APK on disk to the system package installer and reports which package installed this
 * app. installApk checks the file, turns it into a content URI through the app's FileProvider,
 * grants read access to every activity that can open the archive and then starts the install view.
 * getInstallerPackage asks the package manager for the install source, choosing the API by
 * platform level. STORE_PACKAGES is a fixed set of two package names kept alongside.
 */
package app.vpn.core;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import checks.NullChecks;

import java.io.File;
import java.util.List;
import java.util.Set;

import kotlin.collections.SetsKt;

/** Installs an APK file through the system installer. */
public abstract class ApkInstaller {

	public static void installApk(Activity activity, String path) {
		NullChecks.parameterNotNull("activity", activity);
		NullChecks.parameterNotNull("path", path);
		File file = new File(path);
		// A missing path and a directory both fail here, before any URI is built.
		if (!file.exists() || !file.isFile()) {
			throw new IllegalArgumentException("APK не найден: " + path);
		}
		// The provider serves files under its configured roots only; others throw
		// IllegalArgumentException.
		Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(1);
		intent.addFlags(268435456);
		PackageManager packageManager = activity.getPackageManager();
		// Each resolved handler gets its own grant in the loop below, so whichever installer the
		// user picks can read the URI.
		List<ResolveInfo> handlers =
				packageManager.queryIntentActivities(intent, 65536);
		NullChecks.expressionNotNull("queryIntentActivities(...)", handlers);
		for (ResolveInfo resolveInfo : handlers) {
			activity.grantUriPermission(resolveInfo.activityInfo.packageName, uri, 1);
		}
		activity.startActivity(intent);
	}

	public static String getInstallerPackage(Activity activity) {
		NullChecks.parameterNotNull("activity", activity);
		PackageManager packageManager = activity.getPackageManager();
		String packageName = activity.getPackageName();
		try {
			// From API 30 the install source info is used: the installing package wins, and the
			// initiating package is the fallback when it is null. The source info is fetched a
			// second time for that fallback.
			if (Build.VERSION.SDK_INT >= 30) {
				InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
				String installingPackageName = installSourceInfo.getInstallingPackageName();
				return installingPackageName == null
						? packageManager.getInstallSourceInfo(packageName).getInitiatingPackageName()
						: installingPackageName;
			}
			// Older platforms use the single-call lookup.
			return packageManager.getInstallerPackageName(packageName);
		} catch (Throwable unused) {
			// Any failure yields null, so callers must handle null as well as a package name.
			return null;
		}
	}

	public static final Set STORE_PACKAGES = SetsKt.setOf(new String[] {"com.android.vending", "com.google.android.feedback"});
}
