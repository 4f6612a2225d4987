/*
 * A mutable record of one media entry that round-trips through JSON. fromJson fills each field
 * from a short key and toJson writes the fields back under the same keys.
 */
package com.renlevo.dragy;

import org.json.JSONException;
import org.json.JSONObject;

public final class MediaItem {
    public long mediaId;
    public String displayName;
    public long size;
    public String mimeType;
    // Timestamp in ms; -1 when absent.
    public long mtime;
    // Modification time in seconds.
    public long modifiedSec;
    public String hash;
    public boolean video;

    public static MediaItem fromJson(JSONObject json) {
        MediaItem item = new MediaItem();
        // A missing numeric or boolean key reads as 0 or false, and a missing string key reads as
        // "". mtime is the exception and falls back to -1.
        item.mediaId = json.optLong("id");
        item.displayName = json.optString("name");
        item.size = json.optLong("size");
        item.mimeType = json.optString("type");
        item.mtime = json.optLong("mtime", -1);
        item.modifiedSec = json.optLong("modifiedSec");
        item.hash = json.optString("hash");
        item.video = json.optBoolean("video");
        return item;
    }

    /**
     * mtime is written even when it is -1, so an absent time survives a round trip.
     */
    public final JSONObject toJson() throws JSONException {
        return new JSONObject()
            .put("id", mediaId)
            .put("name", displayName)
            .put("size", size)
            .put("type", mimeType)
            .put("mtime", mtime)
            .put("modifiedSec", modifiedSec)
            .put("hash", hash)
            .put("video", video);
    }
}
