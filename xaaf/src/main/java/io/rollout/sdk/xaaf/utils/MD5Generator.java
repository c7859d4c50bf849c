/*
 * Produces MD5 digests as 32 lower-case hex characters, either of a string's UTF-8 bytes or of
 * chosen device property values joined with "|".
 */
package io.rollout.sdk.xaaf.utils;

import io.rollout.sdk.xaaf.reporting.DeviceProperties;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * MD5 digests as lower-case hex.
 */
public class MD5Generator {

    /**
     * Hashes the values of the given keys, in array order, joined with "|".
     */
    public static String createMD5(Map<String, String> properties, DeviceProperties.PropertyType[] keys) {
        List<String> values = new ArrayList<>();
        for (DeviceProperties.PropertyType key : keys) {
            // A key absent from the map adds null, which the join writes as "null".
            values.add(properties.get(key.toString()));
        }
        return createMD5(StringUtils.join("|", values));
    }

    public static String createMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a negative byte as its unsigned value, e.g. -1 as "ff", keeping two
                // characters per byte.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
