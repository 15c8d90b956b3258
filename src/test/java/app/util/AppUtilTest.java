/*
 * Robolectric tests that pin the behaviour of small app.util helpers, from text normalization and
 * hashing to collection views and lazily shared singletons. Each test builds its own inputs and
 * uses Robolectric shadows only where an Android service or the main looper is involved. Results
 * are checked only through public calls. The singleton test calls each getter from a thread pool
 * at once, so it also checks that concurrent first use yields a single instance.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import builders.TaggedValueParts;

import camera.CameraManagerAccess;

import encoding.TypeEncoder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {
    @Test
    public void normalizeSsidAndHashString() throws Exception {
        // Outer whitespace and one pair of surrounding quotes are expected to go, and the name is
        // lowercased: " \"Home Net\" " becomes "home net".
        assertEquals("home net", NetworkInfoUtils.normalizeSsid(" \"Home Net\" "));
        // A lone quote is not a quoted pair, so it must come back unchanged rather than being
        // stripped to nothing.
        assertEquals("\"", NetworkInfoUtils.normalizeSsid("\""));
        // Null, empty text, an empty quoted name and each listed placeholder name must normalize
        // to null; the input itself is the assertion message, so a failure shows which one slipped
        // through.
        for (String none : new String[] {null, "", " \"\" ", "<unknown ssid>", "Unknown SSID", "0x"}) {
            assertNull(none, NetworkInfoUtils.normalizeSsid(none));
        }
        // Fixed 16-hex-digit expected values pin the hash for an ASCII input and a non-ASCII one,
        // so any change of algorithm or text encoding fails here.
        assertEquals("f02589e56f067f7e", NetworkInfoUtils.hashString("home net"));
        assertEquals("f5b3d757a732cd0f", NetworkInfoUtils.hashString("дом"));
    }

    @Test
    public void isNearZeroOnlyForZeroAndTheSmallestSubnormals() {
        // Both signed zeros and the smallest positive subnormal count as near zero.
        assertTrue(FloatUtils.isNearZero(0f) && FloatUtils.isNearZero(-0f) && FloatUtils.isNearZero(Float.MIN_VALUE));
        // A tiny but normal value, NaN and positive infinity must all be rejected.
        assertFalse(FloatUtils.isNearZero(1e-30f) || FloatUtils.isNearZero(Float.NaN) || FloatUtils.isNearZero(Float.POSITIVE_INFINITY));
    }

    @Test
    public void cameraIdToSkipComesFromTheOtherCamerasFacing() {
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Camera 0 gets facing 1 and camera 1 gets facing 0, since the facing is 1 - id, so each
        // facing belongs to exactly one camera.
        for (int id = 0; id < 2; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, 1 - id);
            shadowOf(manager).addCamera(String.valueOf(id), characteristics);
        }
        // The access wrapper is built once and reused after the cameras change below, so the
        // lookup has to see the manager's current cameras rather than a snapshot.
        CameraManagerAccess access = new CameraManagerAccess(manager);
        // The expected ids are the opposite of a plain match: asking for facing 1 yields camera
        // "1", whose own facing is 0, and asking for facing 0 yields camera "0".
        assertEquals("1", CameraIdUtils.findCameraIdForLensFacing(access, 1));
        assertEquals("0", CameraIdUtils.findCameraIdForLensFacing(access, 0));
        // A facing that no camera has, and a null facing, both give null rather than throwing.
        assertNull(CameraIdUtils.findCameraIdForLensFacing(access, 2));
        assertNull(CameraIdUtils.findCameraIdForLensFacing(access, null));
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, 0);
        // The shadow camera is swapped by removing it and adding it again under the same id.
        shadowOf(manager).removeCamera("0");
        shadowOf(manager).addCamera("0", front);
        // With both cameras now facing 0, no camera has facing 1, and the lookup gives null even
        // though a camera of the other facing exists.
        assertNull(CameraIdUtils.findCameraIdForLensFacing(access, 1));
    }

    @Test
    public void encodersLoadAndRefuseEveryValueNamingItsType() {
        // Every encoder in the list, whatever its type count, must refuse an Integer with
        // IllegalArgumentException whose message names java.lang.Integer.
        for (TypeEncoder encoder : new TypeEncoder[] {OneTypeEncoder.instance, TwoTypeEncoderA.instance, TwoTypeEncoderB.instance,
                ThreeTypeEncoder.instance, ThreeTypeEncoderB.instance, FourTypeEncoder.instance}) {
            assertEquals("Couldn't find encoder for type java.lang.Integer",
                    assertThrows(IllegalArgumentException.class, () -> encoder.encode(7, new Object())).getMessage());
        }
    }

    @Test
    public void taggedValuesAreEqualByLabelTypeValueAndKind() {
        ValueType type = new ValueType();
        ValueKind kind = new ValueKind();
        // Two values built from equal but separate parts objects must be equal and hash alike.
        TaggedValue value = new TaggedValue(new TaggedValueParts("a", type, "1", kind));
        TaggedValue same = new TaggedValue(new TaggedValueParts("a", type, "1", kind));
        assertEquals(value, same);
        assertEquals(value.hashCode(), same.hashCode());
        // Changing the value, the kind instance or the label each breaks equality; a fresh
        // ValueKind counts as a different kind.
        assertNotEquals(value, new TaggedValue(new TaggedValueParts("a", type, "2", kind)));
        assertNotEquals(value, new TaggedValue(new TaggedValueParts("a", type, "1", new ValueKind())));
        assertNotEquals(value, new TaggedValue(new TaggedValueParts("b", type, "1", kind)));
        // Building a value with an Integer label must fail with ClassCastException.
        assertThrows(ClassCastException.class, () -> new TaggedValue(new TaggedValueParts(1, type, "1", kind)));
    }

    @Test
    public void immutableArrayListAndKeySetReadTheSharedArray() {
        // Keys sit at even indices and values at odd ones; each list takes an offset and a count
        // and reads every second slot, so offset 1 with count 3 reads indices 1, 3 and 5.
        Object[] array = {"k0", "v0", "k1", "v1", null, "v2"};
        ImmutableArrayList keys = new ImmutableArrayList(array, 0, 2);
        assertEquals(List.of("k0", "k1"), keys);
        assertEquals(List.of("v0", "v1", "v2"), new ImmutableArrayList(array, 1, 3));
        // Index 2 is past a count of 2, so it throws even though the array has further slots.
        assertThrows(IndexOutOfBoundsException.class, () -> keys.get(2));
        // With count 3, index 2 maps to array slot 4, which holds null, and reading it must throw
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> new ImmutableArrayList(array, 0, 3).get(2));
        // The list refuses mutation.
        assertThrows(UnsupportedOperationException.class, () -> keys.add("k2"));

        // The key set combines a 2-entry map over the same array with the key list, so both views
        // read the one shared array.
        ArrayBackedMapKeySet keySet = new ArrayBackedMapKeySet(new ArrayBackedMap(array, 2), keys);
        assertEquals(List.of("k0", "k1"), new ArrayList<Object>(keySet));
        assertTrue(keySet.contains("k1"));
        // Values and null are not keys.
        assertFalse(keySet.contains("v0") || keySet.contains(null));
        assertEquals(2, keySet.size());
        Object[] copy = new Object[2];
        // copyIntoArray returns the number of keys written, here 2, and fills the target in key
        // order.
        assertEquals(2, keySet.copyIntoArray(copy));
        assertArrayEquals(new Object[] {"k0", "k1"}, copy);
    }

    @Test
    public void singletonsAreSharedAndTheMainExecutorRunsOnTheMainLooper() throws Exception {
        // Eight threads, so the eight calls made per getter can race during first initialization.
        ExecutorService threads = Executors.newFixedThreadPool(8);
        for (Callable<Object> getter : List.<Callable<Object>>of(SingletonProvider::getDefaultScheduler,
                SingletonProvider::getLightweightPool, SingletonProvider::getBackgroundExecutor, SingletonProvider::getMainThreadExecutor)) {
            // invokeAll starts eight concurrent calls and waits for them all; every result must be
            // the very instance the first call returned.
            List<Future<Object>> results = threads.invokeAll(List.of(getter, getter, getter, getter, getter, getter, getter, getter));
            for (Future<Object> result : results) {
                assertSame(results.get(0).get(), result.get());
            }
        }
        List<Thread> ran = new ArrayList<>();
        // The task is submitted from a pool thread, so recording the running thread shows whether
        // the executor moves work to the main looper or runs it inline.
        threads.submit(() -> SingletonProvider.getMainThreadExecutor().execute(() -> ran.add(Thread.currentThread()))).get();
        // Posted work runs only when the shadowed main looper is idled, so this must happen before
        // the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Looper.getMainLooper().getThread()), ran);
        threads.shutdown();
    }
}
