package app.util;

/** The kind part of a TaggedValue. */
public final class ValueKind {
}
