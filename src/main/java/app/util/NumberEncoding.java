package app.util;

/** How a protobuf integer is written: varint, zigzag varint or fixed width. */
public enum NumberEncoding {
    DEFAULT,
    SIGNED,
    FIXED
}
