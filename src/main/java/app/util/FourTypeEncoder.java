/*
 * Singleton encoder. Loading the class builds four ProtoTag descriptors, for tags 1 to 4, each
 * with default number encoding; none of them is stored. encode never writes to the output.
 */
package app.util;

import descriptors.DescriptorFactory;
import encoding.TypeEncoder;

public final class FourTypeEncoder implements TypeEncoder {
    public static final FourTypeEncoder instance = new FourTypeEncoder();

    static {
        DescriptorFactory.build(DescriptorFactory.annotated(ProtoTag.class, new ProtoTagValue(1, NumberEncoding.DEFAULT)));
        DescriptorFactory.build(DescriptorFactory.annotated(ProtoTag.class, new ProtoTagValue(2, NumberEncoding.DEFAULT)));
        DescriptorFactory.build(DescriptorFactory.annotated(ProtoTag.class, new ProtoTagValue(3, NumberEncoding.DEFAULT)));
        DescriptorFactory.build(DescriptorFactory.annotated(ProtoTag.class, new ProtoTagValue(4, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object output) {
        // Every call throws the exception that encodingFailure builds for the given value.
        throw DescriptorFactory.encodingFailure(value);
    }
}
