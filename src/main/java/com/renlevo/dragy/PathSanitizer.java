/*
 * Cleans caller-supplied names for use as file paths and produces JSON string literals.
 * sanitizePath splits on either slash kind, drops empty, "." and ".." segments, and passes each
 * remaining segment through sanitizeFileName. sanitizeFileName replaces control and reserved
 * characters, trims dots and whitespace, and caps the length at 200 while keeping a short
 * extension.
 */
package com.renlevo.dragy;

import java.util.regex.Pattern;

public abstract class PathSanitizer {
    public static final Pattern MIME_TYPE_PATTERN =
        Pattern.compile("^[\\w.+-]+/[\\w.+-]+$");

    // Sanitizes each path segment and drops empty, "." and ".." segments.
    public static String sanitizePath(String name) {
        if (name == null) return null;
        StringBuilder out = new StringBuilder();
        // Runs of slashes or backslashes split as one, so a\..//b/./c gives the parts a, .., b, .,
        // c and the result a/b/c.
        for (String part : name.split("[\\\\/]+")) {
            if (part.isEmpty() || part.equals(".")) continue;
            if (part.equals("..")) continue;
            if (out.length() > 0) out.append('/');
            out.append(sanitizeFileName(part));
        }
        // Returns null rather than an empty string when no segment survives, for example for ../..
        // or a lone slash.
        if (out.length() == 0) return null;
        return out.toString();
    }

    public static String sanitizeFileName(String value) {
        String safe = value == null ? "" : value;
        StringBuilder out = new StringBuilder(safe.length());
        for (int i = 0; i < safe.length(); ++i) {
            char ch = safe.charAt(i);
            if (ch < 0x20 || ch == 0x7f || "<>:\"/\\|?*".indexOf(ch) >= 0) out.append('_');
            else out.append(ch);
        }
        // Trimming runs after replacement, and a name that is blank or all dots falls back to
        // file.
        String result = out.toString().replaceAll("^[\\s.]+|[\\s.]+$", "");
        if (result.isEmpty()) result = "file";
        if (result.length() <= 200) return result;
        // Example: a 250-character name ending in .jpeg has its dot 5 from the end, so the result
        // is the first 195 characters plus .jpeg, exactly 200.
        int dot = result.lastIndexOf('.');
        String suffix =
            dot > 0 && (result.length() - dot) <= 16 ? result.substring(dot) : "";
        return result.substring(0, 200 - suffix.length()) + suffix;
    }

    public static String quoteJson(String value) {
        StringBuilder out = new StringBuilder(value.length() + 2);
        out.append('"');
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (ch < 0x20 || (ch >= 0x2028 && ch <= 0x2029))
                        out.append(String.format("\\u%04x", (int) ch));
                    else out.append(ch);
            }
        }
        out.append('"');
        return out.toString();
    }
}
