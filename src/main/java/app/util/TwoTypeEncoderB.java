/*
 * Shared encoder instance. Its static block builds two ProtoTag descriptors, tags 1 and 2, with
 * default number encoding. Calling encode writes nothing and throws encodingFailure's result for
 * the value.
 */
package app.util;

import descriptors.DescriptorFactory;
import encoding.TypeEncoder;

public final class TwoTypeEncoderB implements TypeEncoder {
    public static final TwoTypeEncoderB instance = new TwoTypeEncoderB();

    static {
        DescriptorFactory.build(DescriptorFactory.annotated(ProtoTag.class, new ProtoTagValue(1, NumberEncoding.DEFAULT)));
        DescriptorFactory.build(DescriptorFactory.annotated(ProtoTag.class, new ProtoTagValue(2, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object output) {
        throw DescriptorFactory.encodingFailure(value);
    }
}
