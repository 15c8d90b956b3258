/*
 * Singleton encoder. Its static block runs once, when the class loads, and builds ProtoTag
 * descriptors for tags 1, 2 and 3, all with default number encoding.
 */
package app.util;

import descriptors.DescriptorFactory;
import encoding.TypeEncoder;

public final class ThreeTypeEncoder implements TypeEncoder {
    public static final ThreeTypeEncoder instance = new ThreeTypeEncoder();

    static {
        DescriptorFactory.build(DescriptorFactory.annotated(ProtoTag.class, new ProtoTagValue(1, NumberEncoding.DEFAULT)));
        DescriptorFactory.build(DescriptorFactory.annotated(ProtoTag.class, new ProtoTagValue(2, NumberEncoding.DEFAULT)));
        DescriptorFactory.build(DescriptorFactory.annotated(ProtoTag.class, new ProtoTagValue(3, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object output) {
        // No output is written. Every call throws the exception that encodingFailure returns for
        // the given value, so callers must expect a throw.
        throw DescriptorFactory.encodingFailure(value);
    }
}
