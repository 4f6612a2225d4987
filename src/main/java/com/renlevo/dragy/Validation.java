/*
 * Shared input checks: a pattern for ids, a pattern for short codes, a set of blocked file
 * extensions, and a test for the accepted share kinds.
 */
package com.renlevo.dragy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

public abstract class Validation {
    /**
     * Looser than TextUtil.ID_PATTERN: it also allows '.' and ':', and any length from 1 to 128.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("^[A-Za-z0-9_.:-]{1,128}$");
    // short alphanumeric codes, 4 to 8 characters
    public static final Pattern CODE_PATTERN = Pattern.compile("^[A-Za-z0-9]{4,8}$");
    // file extensions of executables, installers, scripts, shortcuts and macro documents
    public static final HashSet<String> BLOCKED_EXTENSIONS = new HashSet<>(Arrays.asList(new String[]{"exe", "msi", "msp", "msix", "appx",
            "appxbundle", "bat", "cmd", "com", "scr", "pif", "cpl", "msc", "ps1", "psm1", "vbs", "vbe", "js", "jse",
            "wsf", "wsh", "ws", "hta", "reg", "dll", "sys", "lnk", "url", "scf", "inf", "gadget", "xll", "iso", "img",
            "vhd", "vhdx", "jar", "jnlp", "apk", "apks", "xapk", "aab", "app", "dmg", "pkg", "mpkg", "command", "tool",
            "workflow", "sh", "bash", "zsh", "csh", "ksh", "run", "bin", "appimage", "deb", "rpm", "desktop", "chm",
            "rdp", "appref-ms", "application", "settingcontent-ms", "library-ms", "searchconnector-ms", "diagcab",
            "msu", "cab", "py", "pyw", "pl", "vb", "wsc", "sct", "xbap", "vsix", "docm", "dotm", "xlsm", "xltm", "xlam",
            "pptm", "potm", "ppam", "mht", "mhtml"}));

    /**
     * Matching is exact and case-sensitive. A null kind returns false, because equals is called on
     * the literals.
     */
    public static boolean isKnownKind(String kind) {
        return "files".equals(kind) || "text".equals(kind) || "link".equals(kind) || "code".equals(kind) || "request".equals(kind);
    }
}
