package app.util;

/** How a protobuf integer is written; the default (varint) is the only one used. */
public enum NumberEncoding {
    DEFAULT
}
