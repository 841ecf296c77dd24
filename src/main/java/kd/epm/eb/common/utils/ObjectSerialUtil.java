/*
 * Turns a Serializable object graph into Base64 text and back, wrapping failures in
 * KDBizException.
 */
package kd.epm.eb.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.bos.exception.KDBizException;

/**
 * 对象的 Java 序列化，存为 Base64 文本（页面缓存只存字符串）
 */
public class ObjectSerialUtil {

    public static String toByteSerialized(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The object and everything it references must be Serializable, or writeObject throws and
        // the error is wrapped.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage(), e);
        }
        // Encoding happens only after the try block has closed the stream, so all buffered bytes
        // are included.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object deSerializedBytes(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            // The stored object's classes must be loadable here, or a ClassNotFoundException is
            // wrapped. Invalid Base64 makes the decoder throw IllegalArgumentException, which
            // passes through unwrapped.
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KDBizException(e.getMessage(), e);
        }
    }
}
