/*
 * Runs one of two background jobs for a VPN method handler, chosen by the action code given at
 * construction. Action 0 loads the Xray core for the handler's activity and returns its version
 * string. Any other action returns a list of launcher apps, one map per package with package,
 * label and icon entries, excluding this app and sorted by EntryComparator.
 */
package app.vpn.core;

import plugin.vpn.VpnMethodHandler;

import app.util.DrawableBytes;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import checks.NullChecks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import libv2ray.Libv2ray;

import ordering.EntryComparator;

/** Core version lookup and launcher app listing. */
public final class AppsTask implements Function0 {
	public AppsTask(VpnMethodHandler vpnMethodHandler, int action) {
		this.action = action;
		this.holder = vpnMethodHandler;
	}

	@Override
	public final Object invoke() {
		String version;
		switch (this.action) {
		case 0:
			XrayCore.initCore(this.holder.activity);
			try {
				// Any failure in the version lookup returns an empty string instead of throwing to
				// the caller.
				version = Libv2ray.checkVersionX();
				NullChecks.notNull(version);
			} catch (Throwable unused) {
				version = "";
			}
			return version;
		default:
			Activity activity = this.holder.activity;
			NullChecks.parameterNotNull("context", activity);
			PackageManager packageManager = activity.getPackageManager();
			Intent launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
			NullChecks.expressionNotNull("addCategory(...)", launcherIntent);
			// seen keeps one entry per package, so an app with several launcher activities appears
			// once, with the label and icon of its first activity.
			HashSet seen = new HashSet();
			ArrayList apps = new ArrayList();
			List<ResolveInfo> activities;
			try {
				activities = packageManager.queryIntentActivities(launcherIntent, 0);
			} catch (Throwable th) {
				Log.e("AcmeApps", "queryIntentActivities failed", th);
				// A failed query returns an empty list rather than a partial list.
				return CollectionsKt.emptyList();
			}
			NullChecks.notNull(activities);
			for (ResolveInfo resolveInfo : activities) {
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				if (activityInfo != null) {
					String packageName = activityInfo.packageName;
					if (packageName != null && !packageName.equals(activity.getPackageName()) && seen.add(packageName)) {
						String label;
						try {
							// A failing label load falls back to the package name, so every entry
							// still has a label.
							label = resolveInfo.loadLabel(packageManager).toString();
						} catch (Throwable unused2) {
							label = packageName;
						}
						byte[] icon = null;
						try {
							Drawable iconDrawable = resolveInfo.loadIcon(packageManager);
							NullChecks.expressionNotNull("loadIcon(...)", iconDrawable);
							icon = DrawableBytes.encode(iconDrawable);
						} catch (OutOfMemoryError unused3) {
							Log.w("AcmeApps", "OOM icon ".concat(packageName));
							System.gc();
						} catch (Throwable unused4) {
						}
						apps.add(MapsKt.mapOf(
								new Pair("package", packageName),
								new Pair("label", label),
								new Pair("icon", icon)));
					}
				}
			}
			// Lists of zero or one entry are returned unsorted.
			if (apps.size() > 1) {
				EntryComparator comparator = new EntryComparator();
				if (apps.size() > 1) {
					Collections.sort(apps, comparator);
				}
			}
			return apps;
		}
	}

	public final int action;
	public final VpnMethodHandler holder;
}
