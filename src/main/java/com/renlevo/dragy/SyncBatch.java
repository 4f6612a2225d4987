package com.renlevo.dragy;

import java.util.ArrayList;

/**
 * The photo sync batch being sent, saved between runs: its items, the server's transfer id once
 * created, the base64 batch key, the computer's id and the folder name.
 */
public final class SyncBatch {
    public final ArrayList<MediaItem> items = new ArrayList<>();
    public String transferId;
    public String key;
    public String deviceId;
    public String folder;
}
