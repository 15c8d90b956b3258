package app.util;

/** The type part of a TaggedValue. */
public final class ValueType {
}
