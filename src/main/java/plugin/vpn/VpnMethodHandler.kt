/*
 * Receives the Flutter MethodChannel calls from Dart and turns each method name into a local
 * action, an Android system query, or a background task. Quick queries and preference writes
 * answer the Result before onMethodCall returns. The "prepare" branch parks its Result in pending
 * while the system VPN consent screen is shown. Long jobs run on the shared io pool wrapped in
 * MainThreadReply, which receives this handler and the Result. The "ducks_vpn" shared preferences
 * and the active config file are shared between the start, reload, stop, clear and protection
 * branches.
 */
package plugin.vpn

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import common.UrlTask

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.Executors

import su.lanvafen.lanvafen_mobile.MainActivity
import su.lanvafen.lanvafen_mobile.vpn.LanvaFenService

import app.vpn.core.ApkInstaller
import app.vpn.core.AppsTask
import app.vpn.core.ProbeTask
import app.vpn.core.XrayCore
import app.vpn.core.VpnState

import app.util.NetworkInfoUtils

import vpn.config.VpnConfigManager

// Обработчик вызовов MethodChannel от Dart. Долгие задачи уходят в пул io,
// ответ отдаётся через MainThreadReply.
class VpnMethodHandler(@JvmField val activity: MainActivity) :
    MethodChannel.MethodCallHandler {

    companion object {
        /**
         * Request code passed with the VPN consent intent, so the activity can tell that result
         * apart from the permission results below.
         */
        const val REQ_PREPARE = 7101

        // Коды запросов разрешений (Android 13+).
        const val REQ_NOTIFICATIONS = 7102
        /**
         * These request codes are used only to launch permission dialogs, and nothing in this
         * handler waits for the outcome.
         */
        const val REQ_NEARBY_WIFI = 7103
    }

    /**
     * A fixed pool of 8 threads, so if more than 8 background calls are in flight at once, the
     * extra ones wait in the pool's queue.
     */
    private val io = Executors.newFixedThreadPool(8)

    // Ожидающий ответа вызов prepare (системный диалог VPN).
    @JvmField
    var pending: MethodChannel.Result? = null

    /**
     * Every unknown method name falls through to notImplemented, so Dart sees
     * MissingPluginException-style behaviour instead of a hang.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isFromPlayStore" -> {
                // A null installer, as for a sideloaded APK, gives false without touching
                // STORE_PACKAGES.
                val installer = ApkInstaller.getInstallerPackage(activity)
                result.success(
                    if (installer == null) false
                    else ApkInstaller.STORE_PACKAGES.contains(installer)
                )
            }
            "physicalInterface" ->
                result.success(NetworkInfoUtils.findBestInterfaceName(activity) ?: "")
            "networkId" -> {
                // The permission request is asynchronous, so describeNetwork runs right away with
                // whatever permission is already granted, and only a later call benefits from a
                // grant made in this dialog.
                requestNearbyWifi()
                result.success(NetworkInfoUtils.describeNetwork(activity, null))
            }
            "networkGeo" -> {
                // Страна сети/SIM и MCC/MNC. SecurityException не роняет канал:
                // тогда уходит пустая карта.
                val tm = activity.getSystemService(TelephonyManager::class.java)
                // Stays empty when TelephonyManager is null or a SecurityException is thrown, so
                // Dart always gets a map.
                var params: Map<String, Any> = emptyMap()
                if (tm != null) {
                    try {
                        // Locale.ROOT keeps uppercasing independent of the device language, and a
                        // null ISO code becomes an empty string that the length check below drops.
                        val netCountry = tm.networkCountryIso?.trim()
                            ?.uppercase(Locale.ROOT) ?: ""
                        val simCountry = tm.simCountryIso?.trim()
                            ?.uppercase(Locale.ROOT) ?: ""
                        val op = tm.networkOperator ?: ""
                        // networkOperator is split as the first three digits plus the rest, for
                        // example "12345" gives mcc "123" and mnc "45", while "123" gives mcc
                        // "123" and no mnc.
                        val mcc = if (op.length >= 3) op.substring(0, 3) else ""
                        val mnc = if (op.length > 3) op.substring(3) else ""
                        // Keys whose values fail their checks are left out rather than sent as
                        // empty strings, so Dart must test for key presence.
                        params = buildMap {
                            if (netCountry.length == 2)
                                put("network_country", netCountry)
                            if (simCountry.length == 2)
                                put("sim_country", simCountry)
                            if (mcc.isNotEmpty()) put("mcc", mcc)
                            if (mnc.isNotEmpty()) put("mnc", mnc)
                        }
                    } catch (_: SecurityException) {
                    }
                }
                // Sent after the try block, so a partial failure still replies, just with the
                // empty map.
                result.success(params)
            }
            "primaryAbi" ->
                result.success(Build.SUPPORTED_ABIS?.firstOrNull() ?: "arm64-v8a")
            "deviceInfo" -> {
                // Телевизор определяется по UI mode.
                val isTv = (activity.resources.configuration.uiMode and
                    Configuration.UI_MODE_TYPE_MASK) ==
                    Configuration.UI_MODE_TYPE_TELEVISION
                // sdk is sent as an Int while the other Build fields are strings, and null Build
                // fields become empty strings.
                result.success(mapOf(
                    "manufacturer" to (Build.MANUFACTURER ?: ""),
                    "model" to (Build.MODEL ?: ""),
                    "osVersion" to (Build.VERSION.RELEASE ?: ""),
                    "sdk" to Build.VERSION.SDK_INT,
                    "isTelevision" to isTv,
                ))
            }
            "prepare" -> {
                // Both permission dialogs are requested before VPN consent, but neither is
                // awaited.
                askNotifications()
                requestNearbyWifi()
                // A null intent means VPN consent is already granted, so the call succeeds at once
                // and pending is left untouched.
                val intent = VpnService.prepare(activity)
                if (intent == null) {
                    result.success(true)
                    return
                }
                // Параллельный вызов → отклоняем предыдущий
                pending?.success(false)
                // The newer Result replaces the older one, which was just answered false, so each
                // Result gets exactly one reply.
                pending = result
                @Suppress("DEPRECATION")
                activity.startActivityForResult(intent, REQ_PREPARE)
            }
            "start" -> {
                val config = call.argument<String>("config")
                // Null and blank are both rejected before XrayCore.initCore, so
                // VpnConfigManager.startVpn is never reached with an empty config.
                if (config.isNullOrBlank()) {
                    result.error("bad_args", "config пустой", null)
                    return
                }
                // initCore runs before the optional arguments are read, and any Throwable from it
                // or from startVpn is reported as start_failed.
                try {
                    XrayCore.initCore(activity)
                    val title = call.argument<String>("title") ?: ""
                    val excluded = call.argument<List<String>>("excluded")
                        ?: emptyList()
                    val allowed = call.argument<List<String>>("allowed")
                        ?: emptyList()
                    VpnConfigManager.startVpn(activity, config, title, excluded, allowed)
                    result.success(true)
                } catch (e: Throwable) {
                    // The exception message is used when present, otherwise the class's simple
                    // name, so the error text is never null.
                    result.error("start_failed", e.message ?: e.javaClass.simpleName, null)
                }
            }
            "reloadConfig" -> try {
                // Конфиг поменялся на лету — туннель переподнимается на новом.
                val config = call.argument<String>("config")
                // Null or blank configs are rejected before anything is written, so the stored
                // config file is never overwritten with an empty one.
                if (config.isNullOrBlank()) {
                    result.error("bad_args", "config пустой", null)
                    return
                }
                XrayCore.initCore(activity)
                val title = call.argument<String>("title") ?: ""
                // The new config is written to disk and the title saved before the RELOAD intent
                // is sent, so the service only gets the intent once both are stored.
                VpnConfigManager.getActiveConfigFile(activity).writeText(config)
                // apply() writes in the background but updates the in-memory preferences at once,
                // so readers in this process see the new title immediately.
                activity.getSharedPreferences("ducks_vpn", Context.MODE_PRIVATE)
                    .edit()
                    .putString("active_title", title)
                    .apply()
                val intent = Intent(activity, LanvaFenService::class.java)
                    .setAction("su.lanvafen.vpn.RELOAD")
                    .putExtra("title", title)
                activity.startService(intent)
                result.success(true)
            } catch (e: Throwable) {
                result.error("start_failed", e.message ?: e.javaClass.simpleName, null)
            }
            "stop" -> {
                // The allowed-app set is cleared before the STOP intent goes out, so a later start
                // does not inherit the previous allow-list from preferences.
                activity.getSharedPreferences("ducks_vpn", Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet("allowed_apps", emptySet())
                    .apply()
                val intent = Intent(activity, LanvaFenService::class.java)
                    .setAction("su.lanvafen.vpn.STOP")
                activity.startService(intent)
                result.success(true)
            }
            "clearStoredSession" -> {
                // delete() returns false when the file is absent, and that result is ignored, so
                // clearing twice still succeeds.
                VpnConfigManager.getActiveConfigFile(activity).delete()
                activity.getSharedPreferences(
                    "ducks_vpn", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("auto_connect", false)
                    .putBoolean("kill_switch", false)
                    .remove("active_title")
                    .apply()
                result.success(true)
            }
            "setProtectionPrefs" -> {
                val prefs = activity.getSharedPreferences(
                    "ducks_vpn", Context.MODE_PRIVATE)
                // Missing arguments default to false, so both flags are always overwritten and
                // never left at an older value.
                prefs.edit()
                    .putBoolean(
                        "auto_connect",
                        call.argument<Boolean>("autoConnect") ?: false)
                    .putBoolean(
                        "kill_switch",
                        call.argument<Boolean>("killSwitch") ?: false)
                    .apply()
                result.success(true)
            }
            "state" ->
                result.success(VpnState.currentStatus())
            "openVpnSettings" -> {
                try {
                    val intent = Intent(Settings.ACTION_VPN_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Without a resolvable settings screen, startActivity would throw, so the case
                    // is reported as no_activity instead.
                    if (intent.resolveActivity(activity.packageManager) == null)
                        result.error(
                            "no_activity",
                            "Настройки VPN недоступны на этом устройстве",
                            null
                        )
                    else {
                        activity.startActivity(intent)
                        result.success(true)
                    }
                } catch (e: Throwable) {
                    result.error("open_settings", e.message ?: e.javaClass.simpleName, null)
                }
            }
            "listApps" ->
                io.execute(MainThreadReply(AppsTask(this, 1), this, result))
            "checkRunning" -> {
                // A missing url is passed on as an empty string rather than rejected.
                val url = call.argument<String>("url") ?: ""
                io.execute(MainThreadReply(UrlTask(url), this, result))
            }
            "probe" -> {
                val config = call.argument<String>("config") ?: ""
                val url = call.argument<String>("url") ?: ""
                io.execute(MainThreadReply(ProbeTask(this, config, url, 0), this, result))
            }
            "setExcludedApps" -> {
                // The second list saved is always empty here.
                val excluded = call.argument<List<String>>("excluded") ?: emptyList()
                val inApk = emptyList<String>()
                VpnConfigManager.saveAppLists(activity, excluded, inApk)
                // Активный туннель надо рестартнуть с новым набором —
                // но только если он и так жив (иначе просто запомнили).
                val st = VpnState.state
                // The SET_EXCLUDED intent sends the new exclusions and an empty allowed list.
                if (st == "connected" || st == "connecting") {
                    val intent = Intent(activity, LanvaFenService::class.java)
                        .setAction("su.lanvafen.vpn.SET_EXCLUDED")
                        .putStringArrayListExtra(
                            "excluded",
                            ArrayList(excluded))
                        .putStringArrayListExtra(
                            "allowed",
                            ArrayList())
                    activity.startService(intent)
                }
                result.success(true)
            }
            "fcmToken" ->
                result.success(null as String?)
            "version" ->
                io.execute(MainThreadReply(AppsTask(this, 0), this, result))
            "installApk" -> {
                val path = call.argument<String>("path")
                // Only null and blank paths are rejected here, and any failure inside installApk
                // comes back as an install error.
                if (path.isNullOrBlank()) {
                    result.error("bad_args", "path пустой", null)
                    return
                }
                try {
                    ApkInstaller.installApk(activity, path)
                    result.success(true)
                } catch (e: Throwable) {
                    result.error("install", e.message ?: e.javaClass.simpleName, null)
                }
            }
            "installerPackage" ->
                result.success(ApkInstaller.getInstallerPackage(activity))
            "canRequestPackageInstalls" ->
                result.success(
                    activity.packageManager.canRequestPackageInstalls()
                )
            "openUnknownAppSourcesSettings" -> {
                // The package: URI points the unknown-sources settings screen at this app's own
                // entry.
                activity.startActivity(
                    Intent(
                        "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + activity.packageName)
                    )
                )
                // Success only means the settings screen was launched, not that the user granted
                // the permission.
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    // Android 13+: запрос разрешения на уведомления.
    private fun askNotifications() {
        // POST_NOTIFICATIONS exists only from API 33, so older versions return at once, and a
        // permission that is already granted shows no dialog.
        if (Build.VERSION.SDK_INT < 33) return
        if (activity.checkSelfPermission(
                Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED) return
        activity.requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
    }

    // Android 13+: запрос разрешения NEARBY_WIFI_DEVICES.
    private fun requestNearbyWifi() {
        // The same API 33 gate and already-granted shortcut as askNotifications, applied to
        // NEARBY_WIFI_DEVICES.
        if (Build.VERSION.SDK_INT < 33) return
        if (activity.checkSelfPermission(
                Manifest.permission.NEARBY_WIFI_DEVICES) ==
            PackageManager.PERMISSION_GRANTED) return
        activity.requestPermissions(
            arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES), REQ_NEARBY_WIFI)
    }
}
