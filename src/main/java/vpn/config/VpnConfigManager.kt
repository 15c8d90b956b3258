/*
 * Bundles several roles behind one class, chosen by the integer kind passed to a constructor:
 * Base64 serialization of lists, logging of profile-install result codes, replies on Flutter
 * channels and core status callbacks. The companion object holds stateless helpers. They find
 * native libraries inside the app's base and split APKs, sort a camera stream size into a size
 * tier for a stream config, and start the VPN foreground service. startVpn checks the allowed-app
 * list first, then writes the config file and shared preferences, and only then sends the start
 * intent. Several instance methods branch on kind, so behaviour depends on which constructor built
 * the object.
 */
package vpn.config

import A0.y_2

import J0.f

import K.J0_2
import K.L0_2
import K.M0_2
import K.N0_2
import K.P0_2

import Y2.x_2

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import android.util.Size
import android.view.accessibility.AccessibilityNodeInfo

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.regex.Pattern
import java.util.zip.ZipFile

import libv2ray.CoreCallbackHandler

import su.lanvafen.lanvafen_mobile.vpn.LanvaFenService

/**
 * The overridden callbacks are small, and only some of them look at kind.
 */
class VpnConfigManager : f, CoreCallbackHandler, m.a_2, BinaryMessenger.BinaryMessageHandler,
    MethodChannel.MethodCallHandler, k1.b_2 {
    /**
     * Set once by each constructor and read by decodeList, encodeList, j, k and onMethodCall to
     * pick a branch.
     */
    @JvmField
    val kind: Int

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(kind: Int, extra: Any?) {
        this.kind = kind
    }

    /**
     * Fixes kind at 11, so decodeList filters to strings and j and k write to the log.
     */
    constructor() {
        kind = 11
        b0.e_2(0)
        b0.g_2()
    }

    /**
     * Registers a handler on the "flutter/deferredcomponent" method channel using the standard
     * codec, and sets kind to 21.
     */
    constructor(messenger: BinaryMessenger) {
        kind = 21
        val handler = O1.n(11, this)
        MethodChannel(messenger, "flutter/deferredcomponent", StandardMethodCodec.INSTANCE)
            .setMethodCallHandler(handler)
        D.k_2.X()
        HashMap<Any, Any>()
    }

    /**
     * Core lifecycle hooks do nothing and report 0.
     */
    override fun startup(): Long {
        return 0L
    }

    override fun shutdown(): Long {
        return 0L
    }

    /**
     * Logs each core status under the VpnXray tag and always returns 0.
     */
    override fun onEmitStatus(code: Long, message: String): Long {
        Log.i("VpnXray", "core status " + code + ": " + message)
        return 0L
    }

    override fun apply_2(value: Any?): Any? {
        return value
    }

    fun populateAccessibilityNode(info: AccessibilityNodeInfo?, node: io.flutter.view.p_2?) {
    }

    /**
     * With kind 24 the deserialized list is returned as is, null included, and I/O or class errors
     * are wrapped in RuntimeException. Any other kind keeps only String elements, so ["a", 3, "b"]
     * becomes ["a", "b"], lets exceptions propagate, and fails on a null object because of the
     * non-null cast. Flag 0 is Base64.DEFAULT, matching encodeList.
     */
    fun decodeList(listString: String): List<*>? {
        return when (kind) {
            24 -> try {
                ObjectInputStream(
                    ByteArrayInputStream(
                        Base64.decode(
                            listString,
                            0
                        )
                    )
                ).readObject() as List<*>?
            } catch (e: IOException) {
                throw RuntimeException(e)
            } catch (e: ClassNotFoundException) {
                throw RuntimeException(e)
            }
            else -> {
                val bytes = Base64.decode(listString, 0)
                val decoded = ObjectInputStream(ByteArrayInputStream(bytes)).readObject() as List<*>
                decoded.filterIsInstance<String>()
            }
        }
    }

    /**
     * Both branches write identical bytes. Only kind 24 wraps IOException in RuntimeException, for
     * example NotSerializableException from a non-serializable element. Other kinds let it escape,
     * as declared.
     */
    @Throws(IOException::class)
    fun encodeList(list: List<*>): String {
        return when (kind) {
            24 -> try {
                val bytes = ByteArrayOutputStream()
                val output = ObjectOutputStream(bytes)
                output.writeObject(list)
                output.flush()
                Base64.encodeToString(bytes.toByteArray(), 0)
            } catch (e: IOException) {
                throw RuntimeException(e)
            }
            else -> {
                val bytes = ByteArrayOutputStream()
                val output = ObjectOutputStream(bytes)
                output.writeObject(list)
                output.flush()
                Base64.encodeToString(bytes.toByteArray(), 0)
            }
        }
    }

    /**
     * Each call builds a fresh single-thread executor before handing it to O.e_2.
     */
    override fun get(): Any {
        return O.e_2(Executors.newSingleThreadExecutor())
    }

    /**
     * Kind 0 stays silent, and every other kind logs the compressed-profile diagnostic.
     */
    override fun j() {
        when (kind) {
            0 -> {
            }
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    /**
     * Codes 9 and any code outside 1 to 11 map to an empty message. Codes 6, 7 and 8 go to Log.e
     * with data as the throwable, so data must then be a Throwable or null or the cast fails. For
     * example, code 7 with an IOException logs RESULT_IO_EXCEPTION plus its stack trace.
     */
    override fun k(code: Int, data: Any?) {
        when (kind) {
            0 -> {
            }
            else -> {
                val message = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message)
                } else {
                    Log.e("ProfileInstaller", message, data as Throwable?)
                }
            }
        }
    }

    /**
     * Every call succeeds with a null result, whatever the method name or kind.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            20 -> result.success(null)
            else -> result.success(null)
        }
    }

    override fun onMessage(buffer: ByteBuffer?, reply: BinaryMessenger.BinaryReply?) {
        x_2.c(buffer)
    }

    private fun noOp() {
    }

    private fun ignoreResult(code: Int, data: Any?) {
    }


    companion object {
        @JvmStatic
        fun createStreamConfig(type: N0_2, size: L0_2, streamUseCase: J0_2): P0_2 {
            return P0_2(type, size, streamUseCase)
        }

        @JvmStatic
        fun createDefaultStreamConfig(type: N0_2, size: L0_2): P0_2 {
            return createStreamConfig(type, size, P0_2.e)
        }

        /**
         * APKs are scanned in getApkPaths order and ABIs in the order given, so the first match
         * wins. The returned object holds the still-open ZipFile, and the caller must close it.
         * Null means no APK held the library.
         */
        @JvmStatic
        fun findLibraryInApks(
            context: Context,
            abis: Array<String>,
            libraryName: String,
            logger: y_2
        ): X2.l_2? {
            for (apkPath in getApkPaths(context)) {
                var zipFile: ZipFile? = null
                // Try opening the APK up to five times
                var attempt = 0
                // Post-increment allows attempts 0 through 4, so five tries in all. If every open
                // fails, zipFile stays null and this APK is skipped.
                while (attempt++ < 5) {
                    try {
                        zipFile = ZipFile(File(apkPath), 1)
                    } catch (e: IOException) {
                        continue
                    }
                    break
                }
                if (zipFile != null) {
                    var pass = 0
                    while (pass++ < 5) {
                        for (abi in abis) {
                            // Android's separator is '/', so "arm64-v8a" and "libfoo.so" give
                            // "lib/arm64-v8a/libfoo.so".
                            val entryPath = "lib" + File.separatorChar + abi + File.separatorChar + libraryName
                            logger.j("Looking for %s in APK %s...", entryPath, apkPath)
                            val entry = zipFile.getEntry(entryPath)
                            if (entry != null) {
                                val result = X2.l_2(12, false)
                                result.T = zipFile
                                result.U = entry
                                return result
                            }
                        }
                    }
                    // Reached only when no ABI matched. A failed close is ignored so the next APK
                    // is still searched.
                    try {
                        zipFile.close()
                    } catch (e: IOException) {
                    }
                }
            }
            return null
        }

        /**
         * Collects every ABI directory in any APK that contains libraryName. APKs that fail to
         * open are skipped, and the result is empty if nothing matches. Array order comes from a
         * HashSet, so it is unspecified.
         */
        @JvmStatic
        fun findNativeLibraryAbis(context: Context, libraryName: String): Array<String> {
            // The group captures one path segment between "lib/" and "/libraryName". matches()
            // requires the whole entry name, so nested paths are not picked up.
            val regex = "lib" + File.separatorChar + "([^\\" + File.separatorChar + "]*)" + File.separatorChar + libraryName
            val pattern: Pattern = Pattern.compile(regex)
            val abis = HashSet<String>()
            for (apkPath in getApkPaths(context)) {
                val zipFile: ZipFile
                try {
                    zipFile = ZipFile(File(apkPath), 1)
                } catch (e: IOException) {
                    continue
                }
                val entries = zipFile.entries()
                while (entries.hasMoreElements()) {
                    val matcher = pattern.matcher(entries.nextElement().name)
                    if (matcher.matches()) {
                        // The set removes duplicates when the base APK and splits ship the same
                        // ABI.
                        abis.add(matcher.group(1))
                    }
                }
                closeQuietly(zipFile)
            }
            return abis.toTypedArray()
        }


        /**
         * Formats missing from P0_2.h default to PRIV. The size tier depends on cameraMode and
         * configSource, in the order shown. Ties go to the smaller tier because every comparison
         * uses <=.
         */
        @JvmStatic
        fun resolveStreamConfig(
            format: Int,
            size: Size,
            surfaceSizes: K.p_2,
            cameraMode: Int,
            configSource: M0_2,
            streamUseCase: J0_2
        ): P0_2 {
            val maximumSizes = surfaceSizes.f
            var type = P0_2.h.get(format) as N0_2?
            if (type == null) {
                type = N0_2.PRIV
            }
            val referenceSize = T.a_2.a
            val area: Int = size.getWidth() * size.getHeight()
            // Mode 1 only tells two tiers apart. An area up to the bound from b gives S720P_16_9,
            // up to the bound from d gives S1440P_4_3, and anything larger is NOT_SUPPORT.
            val configSize = if (cameraMode == 1) {
                if (area <= T.a_2.a(surfaceSizes.b.get(format) as Size?)) {
                    L0_2.S720P_16_9
                } else if (area <= T.a_2.a(surfaceSizes.d.get(format) as Size?)) {
                    L0_2.S1440P_4_3
                } else {
                    L0_2.NOT_SUPPORT
                }
            } else if (configSource == M0_2.FEATURE_COMBINATION_TABLE) {
                val maximumSize: Size? = maximumSizes.get(format) as Size?

                var matched = L0_2.NOT_SUPPORT
                for (candidate in P0_2.f) {

                    /* Just return same size config if it can be found. */
                    if (size == candidate.b()) {
                        matched = candidate
                        break
                    }
                }
                // An exact candidate match wins. With no match, the result is MAXIMUM only when
                // size equals the format's maximum size, and NOT_SUPPORT otherwise.
                if (matched != L0_2.NOT_SUPPORT || size != maximumSize) matched else L0_2.MAXIMUM
            } else if (area <= T.a_2.a(surfaceSizes.a)) {
                L0_2.VGA
            } else if (area <= surfaceSizes.c.getWidth() * surfaceSizes.c.getHeight()) {
                L0_2.PREVIEW
            } else if (area <= surfaceSizes.e.getWidth() * surfaceSizes.e.getHeight()) {
                L0_2.RECORD
            } else {
                val maximumSize: Size? = maximumSizes.get(format) as Size?
                val ultraMaximumSize: Size? = surfaceSizes.i.get(format) as Size?
                if ((maximumSize == null || area <= maximumSize.getWidth() * maximumSize.getHeight()) && cameraMode != 2) {
                    L0_2.MAXIMUM
                } else if (ultraMaximumSize != null && area <= ultraMaximumSize.getWidth() * ultraMaximumSize.getHeight()) {
                    L0_2.ULTRA_MAXIMUM
                } else {
                    L0_2.NOT_SUPPORT
                }
            }
            return createStreamConfig(type, configSize, streamUseCase)
        }

        @JvmStatic
        fun getActiveConfigFile(context: Context): File {
            // Only builds the path under the private files directory, and creates nothing.
            return File(context.getFilesDir(), "active_config.json")
        }

        @JvmStatic
        fun saveAppLists(context: Context, excluded: List<String>, allowed: List<String>) {
            // Mode 0 is MODE_PRIVATE. Copying into sets drops duplicates and order, and replaces
            // earlier values. apply() writes asynchronously.
            context.getSharedPreferences("ducks_vpn", 0).edit()
                .putStringSet("excluded_apps", HashSet<String>(excluded))
                .putStringSet("allowed_apps", HashSet<String>(allowed)).apply()
        }

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun startVpn(
            context: Context,
            config: String,
            title: String?,
            excluded: List<String>,
            allowed: List<String>
        ) {
            // The app's own package and packages the PackageManager cannot resolve are dropped. An
            // empty allowed list skips the lookup entirely.
            val installedAllowed: List<String> = if (allowed.isEmpty()) {
                emptyList()
            } else {
                val installed: MutableList<String> = ArrayList()
                for (packageName in allowed) {
                    if (packageName != context.getPackageName()) {
                        try {
                            // This throws NameNotFoundException for packages that are not
                            // installed. Any throwable skips that package.
                            context.getPackageManager().getApplicationInfo(packageName, 0)
                        } catch (e: Throwable) {
                            continue
                        }
                        installed.add(packageName)
                    }
                }
                installed
            }
            // A non-empty request with nothing installed fails before any file, preference or
            // intent is written. For example, a list naming only an uninstalled package or the app
            // itself throws here.
            if (!allowed.isEmpty() && installedAllowed.isEmpty()) {
                throw IllegalStateException("Telegram не установлен")
            }
            // Overwrites the previous config as UTF-8 text. Failing to write it is the declared
            // FileNotFoundException.
            getActiveConfigFile(context).writeText(config)
            saveAppLists(context, excluded, installedAllowed)
            // The filtered allowed list, not the raw one, goes both to preferences and to the
            // intent extras.
            context.startForegroundService(
                Intent(context, LanvaFenService::class.java).setAction("su.lanvafen.vpn.START")
                    .putExtra("title", title).putStringArrayListExtra("excluded", ArrayList<String>(excluded))
                    .putStringArrayListExtra("allowed", ArrayList<String>(installedAllowed))
            )
        }












        /**
         * The base APK always comes first, followed by any split APKs in the order the system
         * lists them. Without splits the array has a single element.
         */
        @JvmStatic
        fun getApkPaths(context: Context): Array<String?> {
            val applicationInfo = context.getApplicationInfo()
            val splitSourceDirs = applicationInfo.splitSourceDirs
            if (splitSourceDirs != null && splitSourceDirs.size != 0) {
                val paths = arrayOfNulls<String>(splitSourceDirs.size + 1)
                paths[0] = applicationInfo.sourceDir
                System.arraycopy(splitSourceDirs, 0, paths, 1, splitSourceDirs.size)
                return paths
            }
            return arrayOf(applicationInfo.sourceDir)
        }

        /**
         * Null is accepted, and IOException from close is swallowed. Other exceptions still
         * propagate.
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }
    }
}
