/*
 * Singleton encoder. Loading the class builds one ProtoTag descriptor, tag 1 with default number
 * encoding. encode writes nothing and throws the failure built for the value.
 */
package app.util;

import descriptors.DescriptorFactory;
import encoding.TypeEncoder;

public final class OneTypeEncoder implements TypeEncoder {
    public static final OneTypeEncoder instance = new OneTypeEncoder();

    static {
        DescriptorFactory.build(DescriptorFactory.annotated(ProtoTag.class, new ProtoTagValue(1, NumberEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object output) {
        throw DescriptorFactory.encodingFailure(value);
    }
}
