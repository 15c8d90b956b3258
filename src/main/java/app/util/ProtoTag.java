package app.util;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** A field's protobuf tag and how its integers are encoded. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtoTag {
    int tag();

    NumberEncoding intEncoding();
}
