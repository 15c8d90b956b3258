package descriptors;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Map;

/** Field descriptors: the annotations that describe a field, by annotation type. */
public abstract class DescriptorFactory {
    public static Map<Class<? extends Annotation>, Annotation> annotated(Class<? extends Annotation> type, Annotation annotation) {
        return Collections.singletonMap(type, annotation);
    }

    public static Map<Class<? extends Annotation>, Annotation> build(Map<Class<? extends Annotation>, Annotation> properties) {
        return Collections.unmodifiableMap(properties);
    }

    /** The failure of encoding a value that no encoder takes. */
    public static RuntimeException encodingFailure(Object value) {
        String type = value == null ? "null" : value.getClass().getName();
        return new IllegalArgumentException("Couldn't find encoder for type " + type);
    }
}
