/*
 * Holds the photo sync configuration. fromJson fills each field from the key of the same name,
 * with fixed fallbacks. toJson writes every field back, and isConfigured decides whether enough is
 * set to sync. Because several string fields stay null when their key is absent, isConfigured can
 * tell an unset value from an empty one.
 */
package com.renlevo.dragy;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Persisted photo sync config, read and written as JSON.
public final class SyncSettings {
    public boolean enabled;
    public boolean paused;
    public String origin;
    public String token;
    public String deviceId;
    public String deviceName;
    public String devicePublicKey;
    public String myPublicKey;
    public String shared;
    // The network this may sync on; isConfigured requires it to be set.
    public String ssid;
    public boolean chargingOnly;
    public ArrayList<String> buckets = new ArrayList<>();
    public String folder;
    public long baselineSec;

    public static SyncSettings fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        SyncSettings cfg = new SyncSettings();
        cfg.enabled = object.optBoolean("enabled");
        cfg.paused = object.optBoolean("paused");
        // A missing origin falls back to the fixed default URL. A missing deviceName or folder
        // falls back to "", and the other strings fall back to null.
        cfg.origin = object.optString("origin", "https://origin.example");
        cfg.token = object.optString("token", null);
        cfg.deviceId = object.optString("deviceId", null);
        cfg.deviceName = object.optString("deviceName", "");
        cfg.devicePublicKey = object.optString("devicePublicKey", null);
        cfg.myPublicKey = object.optString("myPublicKey", null);
        cfg.shared = object.optString("shared", null);
        cfg.ssid = object.optString("ssid", null);
        cfg.chargingOnly = object.optBoolean("chargingOnly");
        JSONArray buckets = object.optJSONArray("buckets");
        if (buckets != null) {
            // Each element is read as a string, so a numeric bucket id becomes its text.
            // Duplicates are kept.
            for (int i = 0; i < buckets.length(); i++) cfg.buckets.add(buckets.optString(i));
        }
        cfg.folder = object.optString("folder", "");
        // A missing baselineSec reads as 0.
        cfg.baselineSec = object.optLong("baselineSec");
        return cfg;
    }

    /**
     * paused, origin, deviceName, chargingOnly, buckets, folder and baselineSec are not checked,
     * so a paused config still counts as configured.
     */
    public final boolean isConfigured() {
        return enabled && token != null && deviceId != null && devicePublicKey != null
            && myPublicKey != null && shared != null && ssid != null && !ssid.isEmpty();
    }

    public final JSONObject toJson() throws JSONException {
        JSONArray buckets = new JSONArray();
        for (String id : this.buckets) buckets.put(id);
        // put with a null value leaves the key out. Fields that are null are therefore absent from
        // the JSON and read back as null through fromJson.
        return new JSONObject()
            .put("enabled", enabled)
            .put("paused", paused)
            .put("origin", origin)
            .put("token", token)
            .put("deviceId", deviceId)
            .put("deviceName", deviceName)
            .put("devicePublicKey", devicePublicKey)
            .put("myPublicKey", myPublicKey)
            .put("shared", shared)
            .put("ssid", ssid)
            .put("chargingOnly", chargingOnly)
            .put("buckets", buckets)
            .put("folder", folder)
            .put("baselineSec", baselineSec);
    }
}
