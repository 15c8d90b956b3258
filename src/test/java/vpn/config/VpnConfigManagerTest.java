/*
 * Robolectric tests for VpnConfigManager that check five behaviours: list encode/decode round
 * trips, finding native libraries in base and split APK zips, sorting camera stream sizes into
 * size classes, ProfileInstaller logging, and the deferred-component channel's reply. The tests
 * share nothing but the SIZES table and the apk, descriptorsOn and size helpers, so they can run
 * in any order.
 */
package vpn.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.ImageFormat;
import android.util.Log;
import android.util.Size;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import K.J0_2;
import K.L0_2;
import K.M0_2;
import K.N0_2;
import K.P0_2;
import K.p_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import X2.l_2;

@RunWith(RobolectricTestRunner.class)
public class VpnConfigManagerTest {
    private static final int YUV = ImageFormat.YUV_420_888;
    /**
     * In p_2 constructor order: VGA 640x480, 720p 1280x720 for YUV, preview 1920x1080, 1440p
     * 1920x1440 for YUV, record 3840x2160, maximum 4000x3000 and ultra-maximum 8000x6000 for YUV.
     */
    private static final p_2 SIZES = new p_2(new Size(640, 480), Map.of(YUV, new Size(1280, 720)), new Size(1920, 1080),
            Map.of(YUV, new Size(1920, 1440)), new Size(3840, 2160), Map.of(YUV, new Size(4000, 3000)), Map.of(YUV, new Size(8000, 6000)));

    @Test
    public void listsRoundTripAndOnlyKind24KeepsEveryElement() throws Exception {
        List<Object> list = Arrays.asList("a", 1, null, "b");
        // Kind 24 is expected to keep the null and the Integer, so the decoded list equals the
        // input element for element.
        assertEquals(list, new VpnConfigManager(24).decodeList(new VpnConfigManager(24).encodeList(list)));
        // Kind 0 is expected to keep only the strings, so [a, 1, null, b] comes back as [a, b].
        assertEquals(List.of("a", "b"), new VpnConfigManager(0).decodeList(new VpnConfigManager(0).encodeList(list)));
    }

    /**
     * Writes a temporary zip whose entries are empty; only the entry names matter to the library
     * lookups.
     */
    private static String apk(String... entries) throws IOException {
        File file = File.createTempFile("base", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        return file.getPath();
    }

    /** How many of this process's file descriptors are open on the file. */
    private static int descriptorsOn(String path) throws IOException {
        // The /proc/self/fd links point at resolved paths, so the temp path is resolved too, or a
        // symlinked temp directory would never match.
        Path file = Paths.get(path).toRealPath();
        int open = 0;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // A descriptor listed a moment ago, such as the one used to read the directory,
                // can close before its link is read; it then counts as not open.
                open += Files.readSymbolicLink(fd.toPath()).equals(file) ? 1 : 0;
            } catch (IOException closedMeanwhile) {
            }
        }
        return open;
    }

    @Test
    public void nativeLibrariesAreFoundInTheBaseAndSplitApks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        info.sourceDir = apk("lib/arm64-v8a/libcore.so", "lib/x86/libcore.so", "lib/x86/libother.so");
        // The missing split is kept, so the lookups must pass over an unreadable path without
        // failing.
        info.splitSourceDirs = new String[] {apk("lib/armeabi-v7a/libcore.so"), "/no/such.apk"};
        assertArrayEquals(new String[] {info.sourceDir, info.splitSourceDirs[0], "/no/such.apk"}, VpnConfigManager.getApkPaths(app));
        // Sorted first because the order of the returned ABIs is not part of the check;
        // libother.so must not add an ABI.
        List<String> abis = new ArrayList<>(Arrays.asList(VpnConfigManager.findNativeLibraryAbis(app, "libcore.so")));
        abis.sort(null);
        assertEquals(List.of("arm64-v8a", "armeabi-v7a", "x86"), abis);
        // Scanning for ABIs is expected to close each archive it opens.
        assertEquals(0, descriptorsOn(info.sourceDir));

        // ABIs are tried in the given order: mips is absent, and x86 is found in the base before
        // arm64-v8a is reached, so the x86 entry wins.
        l_2 found = VpnConfigManager.findLibraryInApks(app, new String[] {"mips", "x86", "arm64-v8a"}, "libcore.so", new A0.y_2());
        assertEquals("lib/x86/libcore.so", found.U.getName());
        assertEquals(info.sourceDir, found.T.getName());
        // The returned l_2 holds the archive open in T, so the caller closes it.
        found.T.close();
        // armeabi-v7a exists only in the split, so the split APK is searched as well.
        assertEquals("lib/armeabi-v7a/libcore.so",
                VpnConfigManager.findLibraryInApks(app, new String[] {"armeabi-v7a"}, "libcore.so", new A0.y_2()).U.getName());
        // Expected to be null when no listed ABI has the library.
        assertNull(VpnConfigManager.findLibraryInApks(app, new String[] {"mips"}, "libcore.so", new A0.y_2()));

        // closeQuietly is expected to accept null and to swallow an IOException from close.
        VpnConfigManager.closeQuietly(null);
        VpnConfigManager.closeQuietly(() -> {
            throw new IOException("ignored");
        });
    }

    /**
     * Resolves with the default use case P0_2.e and checks that the YUV format maps to the YUV
     * type.
     */
    private static L0_2 size(int width, int height, int cameraMode, M0_2 source) {
        P0_2 config = VpnConfigManager.resolveStreamConfig(YUV, new Size(width, height), SIZES, cameraMode, source, P0_2.e);
        assertEquals(N0_2.YUV, config.type);
        return config.size;
    }

    @Test
    public void streamConfigsGetTheirSizeClass() {
        M0_2 tables = M0_2.CAPTURE_SESSION_TABLES;
        // Each size matches its class in SIZES; 9000x7000 matches none and is NOT_SUPPORT; with
        // camera mode 2, 4000x3000 is expected to be ULTRA_MAXIMUM instead of MAXIMUM.
        assertEquals(List.of(L0_2.VGA, L0_2.PREVIEW, L0_2.RECORD, L0_2.MAXIMUM, L0_2.ULTRA_MAXIMUM, L0_2.NOT_SUPPORT, L0_2.ULTRA_MAXIMUM),
                List.of(size(640, 480, 0, tables), size(1280, 720, 0, tables), size(3840, 2160, 0, tables), size(4000, 3000, 0, tables),
                        size(8000, 6000, 0, tables), size(9000, 7000, 0, tables), size(4000, 3000, 2, tables)));
        // Mode 1 needs an exact fixed size, so 1920x1441, one pixel off 1440p, is NOT_SUPPORT.
        assertEquals(List.of(L0_2.S720P_16_9, L0_2.S1440P_4_3, L0_2.NOT_SUPPORT),
                List.of(size(1280, 720, 1, tables), size(1920, 1440, 1, tables), size(1920, 1441, 1, tables)));
        M0_2 combinations = M0_2.FEATURE_COMBINATION_TABLE;
        // Under the feature-combination table, 640x480 is NOT_SUPPORT, even though it is the VGA
        // size.
        assertEquals(List.of(L0_2.S720P_16_9, L0_2.MAXIMUM, L0_2.NOT_SUPPORT),
                List.of(size(1280, 720, 0, combinations), size(4000, 3000, 0, combinations), size(640, 480, 0, combinations)));

        J0_2 useCase = new J0_2();
        // Format 1 is expected to resolve to PRIV and to carry the given use case through
        // unchanged.
        P0_2 unknownFormat = VpnConfigManager.resolveStreamConfig(1, new Size(640, 480), SIZES, 0, tables, useCase);
        assertEquals(N0_2.PRIV, unknownFormat.type);
        assertSame(useCase, unknownFormat.streamUseCase);
        assertSame(P0_2.e, VpnConfigManager.createDefaultStreamConfig(N0_2.JPEG, L0_2.VGA).streamUseCase);
    }

    @Test
    public void profileInstallerDiagnosticsAreLoggedExceptForKind0() {
        new VpnConfigManager(0).k(1, null);
        new VpnConfigManager(0).j();
        // Kind 0 is expected to write nothing under the ProfileInstaller tag.
        assertTrue(ShadowLog.getLogsForTag("ProfileInstaller").isEmpty());
        IOException failure = new IOException("disk");
        VpnConfigManager diagnostics = new VpnConfigManager(1);
        diagnostics.k(1, null);
        diagnostics.k(7, failure);
        diagnostics.k(9, null);
        diagnostics.j();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        // Codes 1 and 7 map to named results, and code 9 to an empty message; the final entry
        // comes from j().
        assertEquals(List.of("RESULT_INSTALL_SUCCESS", "RESULT_IO_EXCEPTION", "", "DIAGNOSTIC_PROFILE_IS_COMPRESSED"), logs.stream().map(log -> log.msg).toList());
        // The IOException result is logged at error level, carrying the very exception passed in.
        assertEquals(Log.ERROR, logs.get(1).type);
        assertSame(failure, logs.get(1).throwable);
    }

    @Test
    public void deferredComponentCallsAnswerNull() throws Exception {
        DartExecutor messenger = new DartExecutor();
        new VpnConfigManager(messenger);
        Object[] reply = new Object[1];
        messenger.handleMessageFromDart("flutter/deferredcomponent",
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall("installDeferredComponent", Map.of())),
                envelope -> reply[0] = StandardMethodCodec.INSTANCE.decodeEnvelope(envelope) == null ? "success null" : "other");
        assertEquals("success null", reply[0]);
    }
}
