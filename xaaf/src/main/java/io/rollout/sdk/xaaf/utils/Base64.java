package io.rollout.sdk.xaaf.utils;

/**
 * Base64 decoding with Android's DEFAULT rules on plain Java: whitespace is skipped, anything else
 * outside the alphabet throws IllegalArgumentException. Only the DEFAULT flags (0) are supported.
 */
public class Base64 {
    public static byte[] decode(String text, int flags) {
        // Whitespace, including line breaks, is stripped first because java.util's basic decoder
        // rejects it.
        return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
    }
}
