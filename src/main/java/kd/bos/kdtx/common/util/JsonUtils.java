/*
 * Provides two pairs of conversions, and each wraps its checked failure in KdtxException with the
 * cause kept. JSON text goes through one shared Jackson mapper and needs a target class to read.
 * Bytes use Java serialization through in-memory streams, and reading them restores any
 * Serializable object graph, so callers cast the result.
 */
package kd.bos.kdtx.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.kdtx.common.exception.KdtxException;

/**
 * JSON text of parameters and contexts (Jackson), and the bytes of objects kept in the database.
 */
public class JsonUtils {

    /**
     * Ignoring unknown properties lets JSON that has extra fields still parse into the class asked
     * for. Once configured the mapper can be shared across threads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String getParasStr(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            throw new KdtxException("to json error: " + e.getMessage(), e);
        }
    }

    public static <T> T parseJson(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new KdtxException("parse json error: " + e.getMessage(), e);
        }
    }

    /**
     * Every object reachable from value must be Serializable; otherwise the
     * NotSerializableException, an IOException, becomes KdtxException. The flush pushes buffered
     * block data into the byte array before it is copied.
     */
    public static byte[] serialization(Object value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new KdtxException("serialization error: " + e.getMessage(), e);
        }
    }

    public static Object deSerialization(byte[] bytes) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new KdtxException("deserialization error: " + e.getMessage(), e);
        }
    }
}
