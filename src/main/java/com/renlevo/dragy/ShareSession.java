/*
 * Groups the entries prepared under one key; the key also names the session's copy directory under
 * share-in.
 */
package com.renlevo.dragy;

import java.util.ArrayList;

public final class ShareSession {
    public final String key;
    public final ArrayList<SharedFileEntry> items = new ArrayList<>();
    public int skipped;
    public int refused;

    public ShareSession(String key) {
        this.key = key;
    }
}
