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

import i3.s_2;
import i3.v_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import libv2ray.Libv2ray;

import ordering.EntryComparator;

import u3.a_2;

/** Core version lookup and launcher app listing. */
public final class AppsTask implements a_2 {
	/**
	 * Action 0 returns the core version. Any other action lists the launcher apps.
	 */
	public AppsTask(VpnMethodHandler vpnMethodHandler, int i) {
		this.action = i;
		this.holder = vpnMethodHandler;
	}

	@Override
	public final Object a() {
		String version;
		switch (this.action) {
		case 0:
			XrayCore xrayCore = XrayCore.INSTANCE;
			XrayCore.initCore((Activity) this.holder.first);
			try {
				version = Libv2ray.checkVersionX();
				v3.g_2.b(version);
			} catch (Throwable unused) {
				// Any failure yields an empty version string.
				version = "";
			}
			return version;
		default:
			Activity activity = (Activity) this.holder.first;
			v3.g_2.e("context", activity);
			PackageManager packageManager = activity.getPackageManager();
			Intent launcherIntent = new Intent("android.intent.action.MAIN").addCategory("android.intent.category.LAUNCHER");
			v3.g_2.d("addCategory(...)", launcherIntent);
			HashSet seen = new HashSet();
			ArrayList apps = new ArrayList();
			List<ResolveInfo> activities;
			try {
				activities = packageManager.queryIntentActivities(launcherIntent, 0);
			} catch (Throwable th) {
				Log.e("AcmeApps", "queryIntentActivities failed", th);
				// A failed query returns s_2.S rather than a partial list.
				return s_2.S;
			}
			v3.g_2.b(activities);
			for (ResolveInfo resolveInfo : activities) {
				ActivityInfo activityInfo = resolveInfo.activityInfo;
				if (activityInfo != null) {
					String packageName = activityInfo.packageName;
					// Skips this app. The set keeps the first entry of a package that has several
					// launcher activities.
					if (packageName != null && !packageName.equals(activity.getPackageName()) && seen.add(packageName)) {
						String label;
						try {
							label = resolveInfo.loadLabel(packageManager).toString();
						} catch (Throwable unused2) {
							// The label falls back to the package name.
							label = packageName;
						}
						byte[] icon = null;
						try {
							Drawable iconDrawable = resolveInfo.loadIcon(packageManager);
							v3.g_2.d("loadIcon(...)", iconDrawable);
							// The icon stays null on any failure. An OutOfMemoryError triggers gc
							// and the loop moves on to the next app.
							icon = DrawableBytes.encode(iconDrawable);
						} catch (OutOfMemoryError unused3) {
							Log.w("AcmeApps", "OOM icon ".concat(packageName));
							System.gc();
						} catch (Throwable unused4) {
						}
						apps.add(v_2.e(
								new h3.f("package", packageName),
								new h3.f("label", label),
								new h3.f("icon", icon)));
					}
				}
			}
			if (apps.size() > 1) {
				EntryComparator comparator = new EntryComparator(2);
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
