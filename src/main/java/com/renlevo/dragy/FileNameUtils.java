/*
 * Static, stateless checks used when sharing files in. They normalize MIME types, build
 * Windows-safe names with an index fallback, test whether a resolved path lies in a package's data
 * directories, and validate byte ranges.
 */
package com.renlevo.dragy;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Windows-safe filename, MIME type, and path-containment helpers.
 */
public abstract class FileNameUtils {

    /**
     * A type and subtype of letters, digits and _.+- only, with no parameters.
     */
    public static final Pattern MIME_TYPE_PATTERN =
            Pattern.compile("^[A-Za-z0-9_.+-]+/[A-Za-z0-9_.+-]+$");
    /**
     * Extensions are 1 to 10 ASCII letters or digits, given without the dot.
     */
    public static final Pattern EXTENSION_PATTERN =
            Pattern.compile("^[A-Za-z0-9]{1,10}$");

    /**
     * Device names, alone or followed by a dot and anything, in any case. "CON.txt" and "com1"
     * match; "console" does not.
     */
    public static final Pattern RESERVED_NAME_PATTERN = Pattern.compile(
            "^(con|prn|aux|nul|com[0-9]|lpt[0-9])(\\..*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Returns null for null. When a cut would split a surrogate pair, it keeps one char less: "ab"
     * plus an emoji (4 chars) with limit 3 gives "ab".
     */
    public static String truncateAtCodePoint(CharSequence cs, int limit) {
        if (cs == null) return null;
        String s = cs.toString();
        if (s.length() <= limit) return s;
        int end = limit;
        if (end > 0 && Character.isHighSurrogate(s.charAt(end - 1)))
            end--;
        return s.substring(0, end);
    }

    /**
     * Null gives "". Without '@' the whole string is kept, and either way the result is trimmed: "
     * u@host " gives "host".
     */
    public static String getAfterLastAt(String str) {
        if (str != null) {
            int idx = str.lastIndexOf('@');
            if (idx >= 0)
                str = str.substring(idx + 1);
        } else {
            str = "";
        }
        return str.trim();
    }

    /**
     * Splits on slashes, drops "." segments, and lets ".." remove the previous segment (ignored at
     * the root) before matching dir case-insensitively.
     */
    public static boolean isUnderStorageDir(String path, String dir) {
        if (path == null || dir == null || dir.isEmpty()) return false;

        ArrayList<String> segs = new ArrayList<>();
        for (String seg : path.split("/+")) {
            if (seg.isEmpty() || seg.equals(".")) continue;
            if (seg.equals("..")) {
                if (!segs.isEmpty()) segs.remove(segs.size() - 1);
            } else {
                segs.add(seg);
            }
        }
        if (segs.isEmpty()) return false;

        // Under /data or /mnt/expand, dir matching any segment is enough: "/data/user/0/com.x"
        // with dir com.x is true.
        boolean isStorage = segs.get(0).equals("data")
                || segs.size() > 1 && segs.get(0).equals("mnt")
                && segs.get(1).equals("expand");

        for (int i = 0; i < segs.size(); i++) {
            if (!segs.get(i).equalsIgnoreCase(dir)) continue;
            if (isStorage) return true;
            // Elsewhere, dir must follow Android/data, Android/media or Android/obb.
            // "/storage/emulated/0/Android/data/com.x/files" is true.
            if (i < 2 || !segs.get(i - 2).equalsIgnoreCase("Android")) continue;
            String storage = segs.get(i - 1).toLowerCase(java.util.Locale.ROOT);
            if (storage.equals("data") || storage.equals("media") || storage.equals("obb")) return true;
        }
        return false;
    }

    /**
     * Returns the first candidate that is valid once parameters after ';' are dropped, in lower
     * case. "Image/PNG; q=1" gives "image/png".
     */
    public static String chooseMimeType(String... candidates) {
        for (String candidate : candidates) {
            if (candidate == null) continue;
            String value = candidate.trim();
            int semicolon = value.indexOf(';');
            if (semicolon >= 0) value = value.substring(0, semicolon).trim();
            if (value.length() > 100 || !MIME_TYPE_PATTERN.matcher(value).matches()) continue;
            return value.toLowerCase(java.util.Locale.ROOT);
        }
        return "application/octet-stream";
    }

    public static String buildSafeFileName(int index, String originalName, String extension) {
        if (extension != null) {
            // A leading dot is accepted, and an extension that fails the pattern is dropped.
            if (extension.startsWith(".")) extension = extension.substring(1);
            extension = EXTENSION_PATTERN.matcher(extension).matches()
                    ? "." + extension.toLowerCase(java.util.Locale.ROOT) : "";
        } else {
            extension = "";
        }
        if (originalName == null) originalName = "";
        // Keeps only the text after the last slash or backslash.
        int slash = Math.max(originalName.lastIndexOf('/'), originalName.lastIndexOf('\\'));
        String source = java.text.Normalizer.normalize(
                slash >= 0 ? originalName.substring(slash + 1) : originalName,
                java.text.Normalizer.Form.NFC);
        StringBuilder builder = new StringBuilder(source.length());
        for (int cursor = 0; cursor < source.length(); ) {
            int cp = source.codePointAt(cursor);
            cursor += Character.charCount(cp);
            if (cp < 0x20 || cp == 0x7f || cp == '<' || cp == '>' || cp == ':' || cp == '"'
                    || cp == '/' || cp == '\\' || cp == '|' || cp == '?' || cp == '*'
                    || cp >= 0x202A && cp <= 0x202E || cp >= 0x2066 && cp <= 0x2069) {
                builder.append('_');
            } else {
                builder.appendCodePoint(cp);
            }
        }
        String stem = trimDotsAndSpaces(builder.toString());
        // A stem that is empty or only underscores becomes "shared-<index+1>": index 0 with ".jpg"
        // gives "shared-1.jpg".
        if (stem.isEmpty() || stem.replace("_", "").isEmpty())
            return "shared-" + (index + 1) + extension;
        if (RESERVED_NAME_PATTERN.matcher(stem).matches()) stem = "_" + stem;
        // The extension is added only when the stem has no dot, so "report.final" is left as is.
        if (!extension.isEmpty() && stem.indexOf('.') < 0) stem += extension;
        // Names over 200 chars are cut, keeping a trailing extension of up to 16 chars including
        // the dot. A 250-char name ending ".jpeg" keeps 195 chars plus ".jpeg", and trimming may
        // shorten it further.
        if (stem.length() > 200) {
            int dot = stem.lastIndexOf('.');
            String ext = dot > 0 && stem.length() - dot <= 16 ? stem.substring(dot) : "";
            int limit = 200 - ext.length();
            if (limit > 0 && Character.isHighSurrogate(stem.charAt(limit - 1))) limit--;
            stem = trimDotsAndSpaces(stem.substring(0, limit)) + ext;
        }
        return stem;
    }

    /**
     * Trims dots and whitespace at both ends; a name of only dots becomes "".
     */
    public static String trimDotsAndSpaces(String value) {
        int start = 0;
        int end = value.length();
        while (start < end
                && (value.charAt(start) == '.' || Character.isWhitespace(value.charAt(start)))) {
            start++;
        }
        while (end > start
                && (value.charAt(end - 1) == '.'
                || Character.isWhitespace(value.charAt(end - 1)))) {
            end--;
        }
        return value.substring(start, end);
    }

    /**
     * Lengths up to 1 MiB are allowed. offset plus length may pass size, so readers clamp to the
     * end.
     */
    public static boolean isValidRange(long size, long offset, long length) {
        return size >= 0 && offset >= 0 && length >= 0
                && length <= 1024 * 1024
                && offset <= size;
    }
}
