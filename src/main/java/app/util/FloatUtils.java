package app.util;

public abstract class FloatUtils {
    /**
     * Returns {@code true} if the magnitude of the given value is smaller than
     * twice its own ulp, which holds only for zero and the smallest subnormal values.
     *
     * @param value the value to test
     * @return {@code true} if the given value is close to zero, {@code false} otherwise
     */
    public static boolean isNearZero(float value) {
        // NaN and infinity both give false, because the comparison is false for them.
        return Math.abs(value) < Math.ulp(Math.abs(value)) * 2.0;
    }
}
