/*
 * Builds a ProtoTag annotation value in plain code, holding the tag and the integer encoding it is
 * given.
 */
package app.util;

import java.lang.annotation.Annotation;

/** A ProtoTag made at run time. */
public final class ProtoTagValue implements ProtoTag {
    private final int tag;
    private final NumberEncoding intEncoding;

    public ProtoTagValue(int tag, NumberEncoding intEncoding) {
        this.tag = tag;
        this.intEncoding = intEncoding;
    }

    @Override
    public int tag() {
        return tag;
    }

    @Override
    public NumberEncoding intEncoding() {
        return intEncoding;
    }

    /**
     * Reports ProtoTag rather than this class, as an annotation instance must.
     */
    @Override
    public Class<? extends Annotation> annotationType() {
        return ProtoTag.class;
    }
}
