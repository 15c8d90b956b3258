package encoding;

/** Writes a value of one type to an output. */
public interface TypeEncoder {
    void encode(Object value, Object output);
}
