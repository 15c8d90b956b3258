// Stand-in for the Flutter embedding's StandardMethodCodec (the Flutter engine is not available
// here). Both ends of the channel run in this JVM, so calls and envelopes travel as serialized Java
// objects instead of Flutter's binary format.
package io.flutter.plugin.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    public ByteBuffer encodeMethodCall(MethodCall call) {
        return encode(new Object[] {call.method, call.arguments});
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        Object[] parts = decode(message);
        return new MethodCall((String) parts[0], parts[1]);
    }

    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(new Object[] {result});
    }

    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return encode(new Object[] {code, message, details});
    }

    /** Returns the result of a success envelope; an error envelope throws FlutterException. */
    public Object decodeEnvelope(ByteBuffer envelope) {
        Object[] parts = decode(envelope);
        if (parts.length == 1) {
            return parts[0];
        }
        throw new FlutterException((String) parts[0], (String) parts[1], parts[2]);
    }

    private static ByteBuffer encode(Object[] parts) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(parts);
        } catch (IOException e) {
            throw new IllegalArgumentException("Unsupported value: " + e.getMessage(), e);
        }
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    private static Object[] decode(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return (Object[]) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Message corrupted", e);
        }
    }
}
