package com.renlevo.dragy;

import java.util.regex.Pattern;

public abstract class TextUtil {
    public static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{16,32}$");
    // a token: printable ascii only
    public static final Pattern TOKEN_PATTERN = Pattern.compile("^[\\x21-\\x7E]{16,1024}$");

    // Flatten display text to a single bounded line: control characters become
    // spaces, bidi controls are dropped, then it is truncated with an ellipsis.
    public static String truncate(String value, int max) {
        if (value == null) return "";
        StringBuilder sb = new StringBuilder(Math.min(value.length(), max + 1));
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Control characters become spaces before the bidi filter, so line breaks and tabs
            // never survive.
            if (Character.isISOControl(c)) c = ' ';
            // Drops U+202A to U+202E and U+2066 to U+2069, the embedding, override and isolate
            // controls, so they cannot reorder the rest of the line.
            if ((c < '\u202a' || c > '\u202e') && (c < '\u2066' || c > '\u2069')) sb.append(c);
        }
        String flat = sb.toString().trim();
        if (flat.length() <= max) return flat;
        // Leaves room for the ellipsis: max 10 keeps 9 characters plus "…". With max 0 the result
        // is just "…".
        return flat.substring(0, Math.max(0, max - 1)).trim() + "…";
    }

    public static boolean isValidId(String id) {
        return id != null && ID_PATTERN.matcher(id).matches();
    }

    public static int combineHash(String text, int part) {
        // The mask keeps the result non-negative even when the multiply overflows.
        return (text.hashCode() * 31 + part) & 0x7fffffff;
    }
}
