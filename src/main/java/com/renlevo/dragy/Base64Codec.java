package com.renlevo.dragy;

import java.security.SecureRandom;
import java.util.Base64;

// Standard Base64 for keys, hashes and checksums, and the shared random generator.
public abstract class Base64Codec {
    public static final SecureRandom RANDOM = new SecureRandom();

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /** Throws IllegalArgumentException for text that is not Base64. */
    public static byte[] decode(String text) {
        return Base64.getDecoder().decode(text);
    }
}
