/*
 * Exposes photo sync to the web layer as a Capacitor plugin. It validates and stores sync
 * settings, reports status and permission state, lists media folders, requests runtime permissions
 * and opens system settings. Settings pass through PhotoSyncUtils.loadConfig and saveConfig. Calls
 * that change what or when to sync reschedule the periodic job and enqueue an immediate run. On
 * success, configure and setPaused finish by calling getStatus on the same call, so the caller
 * receives the full status object. disable clears the stored preferences and sync history under
 * PhotoSyncUtils.SYNC_LOCK, then closes any open transfer on a background thread.
 */
package com.renlevo.dragy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sync.ApiClient;

@CapacitorPlugin(
    name = "DragyPhotoSync",
    permissions = {
        @Permission(alias = "media", strings = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"}),
        @Permission(alias = "mediaLegacy", strings = {"android.permission.READ_EXTERNAL_STORAGE"}),
        @Permission(alias = "mediaLocation", strings = {"android.permission.ACCESS_MEDIA_LOCATION"}),
        @Permission(alias = "location", strings = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}),
        @Permission(alias = "backgroundLocation", strings = {"android.permission.ACCESS_BACKGROUND_LOCATION"}),
        @Permission(alias = "notifications", strings = {"android.permission.POST_NOTIFICATIONS"})
    }
)
public class PhotoSyncPlugin extends Plugin {
    // Device ids must be 8 to 40 characters drawn from ASCII letters, digits, underscore and
    // hyphen.
    private static final String ID = "[A-Za-z0-9_-]{8,40}";
    // The method name must match the "accessResult" string passed to requestPermissionForAliases.
    // Whatever the user chose, the call resolves with the current access map. requestAccess also
    // calls it directly when no prompt is needed.
    @PermissionCallback
    private void accessResult(PluginCall call) {
        JSObject result = new JSObject();
        result.put("access", access());
        call.resolve(result);
    }

    // A null value keeps the current stored key. Otherwise the value is decoded, must be exactly
    // length bytes, and for 65-byte keys must start with byte 4. Any failure throws
    // IllegalArgumentException carrying the field name, which configure turns into "invalid
    // <field>".
    private static String key(String value, String current, int length, String error) {
        if (value == null) return current;
        byte[] bytes;
        try {
            bytes = Base64Codec.decode(value);
        } catch (IllegalArgumentException ex) {
            throw new IllegalArgumentException(error);
        }
        if (bytes.length != length || (length == 65 && bytes[0] != 4)) {
            throw new IllegalArgumentException(error);
        }
        // Stores the re-encoded bytes rather than the caller's string, so every saved key has the
        // same encoding however it was sent.
        return Base64Codec.encode(bytes);
    }

    // Best-effort: any failure, including network errors from closeTransfer, is swallowed, because
    // the sync has already been turned off locally.
    private static void sendDisable(String backendOrigin, String deviceToken, Context context,
        String transferId) {
        try {
            String version = "0";
            // The app's versionName goes to ApiClient. It falls back to "0" when the package
            // lookup fails or the name is null.
            try {
                String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
                if (versionName != null) version = versionName;
            } catch (Exception ignored) {
            }
            new ApiClient(backendOrigin, deviceToken, version).closeTransfer(transferId);
        } catch (Exception ignored) {
        }
    }

    // Builds the permission map shared by getStatus and accessResult. Each entry is true when
    // granted, or when the check does not apply on this Android version.
    private JSObject access() {
        Context c = getContext();
        JSObject result = new JSObject();
        result.put("media", PhotoSyncUtils.mediaPermissionState(c));
        // ACCESS_MEDIA_LOCATION and ACCESS_BACKGROUND_LOCATION exist only from API 29, so older
        // devices report them as granted.
        result.put("mediaLocation", Build.VERSION.SDK_INT < 29 ||
            c.checkSelfPermission("android.permission.ACCESS_MEDIA_LOCATION") == PackageManager.PERMISSION_GRANTED);
        result.put(
            "location",
            c.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") ==
                PackageManager.PERMISSION_GRANTED
        );
        result.put("backgroundLocation", Build.VERSION.SDK_INT < 29 ||
            c.checkSelfPermission("android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED);
        LocationManager lm = c.getSystemService(LocationManager.class);
        // LocationManager.isLocationEnabled needs API 28; below that, or without a manager,
        // location services are assumed on.
        result.put(
            "locationServices",
            lm == null || 
            Build.VERSION.SDK_INT < 28 ||
            lm.isLocationEnabled()
        );
        result.put(
            "notifications",
            NotificationManagerCompat.from(c).areNotificationsEnabled()
        );
        return result;
    }
    // Merges only the fields present in the call into the stored settings, validating each one,
    // then persists the settings once and reschedules work when anything affecting the sync
    // changed.
    @PluginMethod

    public void configure(PluginCall call) {
        Context context = getContext();
        // When settings exist, next is the same object as previous, so the flags below are
        // snapshotted before any field is changed.
        SyncSettings previous = PhotoSyncUtils.loadConfig(context),
            next = previous != null
                ? previous
                : new SyncSettings();
        boolean wasEnabled = previous != null && previous.enabled,
            wasPaused = previous != null && previous.paused,
            wasCharging = previous != null && previous.chargingOnly,
            deviceChanged = false;
        try {
            String value = call.getString("origin", null);
            JSONObject options = call.getData();
            if (value != null) {
                // Only the fixed production origin is accepted, except in debuggable builds, where
                // any http or https origin made of host characters and a port passes.
                if (
                    !value.equals("https://app.example") &&
                    (
                        (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 ||
                        !value.matches("https?://[A-Za-z0-9.:-]+")
                    )
                ) throw new IllegalArgumentException("origin");
                next.origin = value;
            } else if (next.origin == null) {
                next.origin = "https://app.example";
            }
            value = call.getString("token", null);
            if (value != null) {
                // A token needs 20 to 512 printable non-space ASCII characters.
                if (
                    value.length() < 20 ||
                    value.length() > 512 ||
                    !value.matches("[\\x21-\\x7e]+")
                ) throw new IllegalArgumentException("token");
                next.token = value;
            }
            value = call.getString("deviceId", null);
            if (value != null) {
                if (!value.matches(ID))
                    throw new IllegalArgumentException("deviceId");
                // Sending the same deviceId again does not count as a change and keeps the
                // baseline.
                deviceChanged = !value.equals(next.deviceId);
                next.deviceId = value;
            }
            value = call.getString("deviceName", null);
            // Device names are cut to their first 64 characters rather than rejected.
            if (value != null) next.deviceName = value.length() > 64
                ? value.substring(0, 64)
                : value;
            next.devicePublicKey = key(
                call.getString("devicePublicKey", null),
                next.devicePublicKey,
                65,
                "devicePublicKey"
            );
            next.myPublicKey = key(
                call.getString("myPublicKey", null),
                next.myPublicKey,
                65,
                "myPublicKey"
            );
            // The shared value must decode to exactly 32 bytes.
            next.shared = key(call.getString("shared", null), next.shared, 32, "shared");
            String ssid = call.getString("ssid", null);
            if (ssid != null) {
                String normalized = PhotoSyncUtils.cleanSsid(ssid);
                // An ssid that cleanSsid rejects or that is longer than 32 characters fails the
                // call. An omitted ssid leaves the stored one in place.
                if (normalized == null || normalized.length() > 32)
                    throw new IllegalArgumentException("ssid");
                next.ssid = normalized;
            }
            // Tested with options.has so an absent key keeps the old value, while a present key
            // with a non-boolean value stores false.
            if (options.has("chargingOnly"))
                next.chargingOnly = Boolean.TRUE.equals(
                    call.getBoolean("chargingOnly", null)
                );
            boolean bucketsChanged = false;
            JSArray bucketsJson = call.getArray("buckets");
            if (bucketsJson != null) {
                ArrayList<String> ids = new ArrayList<>();
                // Each item is compared as a string and must be an optional minus sign followed by
                // 1 to 20 digits.
                for (Object item : bucketsJson.toList()) {
                    String id = String.valueOf(item);
                    // The limit is checked before each item, so once 100 distinct ids are
                    // collected, any further item, even a duplicate, rejects the call.
                    if (
                        !id.matches("-?[0-9]{1,20}") ||
                        ids.size() >= 100
                    ) throw new IllegalArgumentException("buckets");
                    // Duplicates are dropped and first-seen order is kept. An empty array stores
                    // an empty list and still counts as a change.
                    if (!ids.contains(id)) ids.add(id);
                }
                bucketsChanged = true;
                next.buckets = ids;
            }
            value = call.getString("folder", null);
            if (value != null) {
                next.folder = PhotoSyncUtils.displayName(value);
            }
            // Only a switch from off to on counts. Sending enabled=true while already enabled does
            // not reset anything.
            boolean shouldReset =
                Boolean.TRUE.equals(
                    call.getBoolean("enabled", false)
                ) &&
                !wasEnabled;
            if (options.has("enabled"))
                next.enabled = Boolean.TRUE.equals(
                    call.getBoolean("enabled", null)
                );
            // Resetting baselineSec to the current time in seconds applies on a fresh enable or
            // when an existing setup gets a new device id.
            if (shouldReset || (deviceChanged && previous != null))
                next.baselineSec =
                System.currentTimeMillis() / 1000L;
            // Fresh enables and new shared keys both clear a pause.
            if (shouldReset || options.has("shared"))
                next.paused = false;
            // A first-ever configure always counts as a schedule change, so the initial sync gets
            // scheduled.
            boolean scheduleChanged =
                previous == null ||
                wasEnabled != next.enabled ||
                wasPaused != next.paused ||
                wasCharging != next.chargingOnly;
            // True only when an existing setup toggled chargingOnly. It is the flag handed to
            // schedulePeriodicSync.
            boolean savedChargingPreference =
                previous != null &&
                wasCharging != next.chargingOnly;
            // Every validation above throws before this save, so a rejected call persists nothing.
            PhotoSyncUtils.saveConfig(context, next);
            // Changes to keys, folder selection or network reschedule work just like enable or
            // pause changes. A deviceName-only change saves without rescheduling.
            if (
                scheduleChanged ||
                options.has("shared") ||
                bucketsChanged ||
                ssid != null
            ) {
                PhotoSyncUtils.saveSyncState(context, "waiting", "Starting…");
                PhotoSyncUtils.schedulePeriodicSync(
                    context,
                    savedChargingPreference
                );
                PhotoSyncUtils.enqueueNowSync(context);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            // The message names the failing field from the thrown exception, for example "invalid
            // token".
            call.reject(
                "invalid " + ex.getMessage()
            );
            return;
        }
        // Resolves this same call with the fresh status instead of a separate result.
        getStatus(call);
    }

    @PluginMethod
    public void currentWifi(PluginCall call) {
        JSObject result = new JSObject();
        result.put(
            "onWifi",
            PhotoSyncHelper.isOnWifi(getContext())
        );
        // The ssid key is left out entirely when the helper returns null.
        String ssid = PhotoSyncHelper.getCurrentWifiSsid(getContext());
        if (ssid != null)
        result.put("ssid", ssid);
        call.resolve(result);
    }

    @PluginMethod
    public void disable(PluginCall call) {
        Context context = getContext();

        // Both are read before the preference stores are cleared below, so the transfer id is
        // still available for the remote cleanup.
        SyncSettings config = PhotoSyncUtils.loadConfig(context);
        SyncBatch batch = PhotoSyncUtils.loadBatch(context);

        if (config != null) {
            config.enabled = false;
            PhotoSyncUtils.saveConfig(context, config);
        }

        // Reschedules with enabled now false, before the local data is wiped.
        PhotoSyncUtils.schedulePeriodicSync(context, false);

        // Holding SYNC_LOCK keeps the wipe from interleaving with other code that synchronizes on
        // it. commit writes synchronously, so both stores are empty before the lock is released.
        synchronized (PhotoSyncUtils.SYNC_LOCK) {
            context
                .getApplicationContext()
                .getSharedPreferences("dragy_photo_sync", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();

            context
                .getApplicationContext()
                .getSharedPreferences("dragy_photo_sync_status", Context.MODE_PRIVATE)
                .edit()
                .clear()
                .commit();

            // Deletes every row of the synced table, which resets the counts getStatus reports.
            PhotoSyncDatabase.getInstance(context).getWritableDatabase().delete("synced", null, null);
        }

        // The call resolves before the network request, so the caller does not wait on the
        // backend.
        call.resolve();

        // closeTransfer runs on its own thread because plugin methods should not block on network
        // I/O, and it needs origin, token and transfer id captured from the loaded objects.
        if (config != null && config.token != null && batch != null && batch.transferId != null) {
            String origin = config.origin, token = config.token, transferId = batch.transferId;
            new Thread(
                () -> sendDisable(origin, token, context, transferId),
                "kestrel-sync-cleanup"
            ).start();
        }
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        Context context = getContext();

        // Settings come from PhotoSyncUtils, while live progress comes from the separate status
        // preference store written by saveSyncState.
        SyncSettings config = PhotoSyncUtils.loadConfig(context);
        SharedPreferences status =
            context
                .getApplicationContext()
                .getSharedPreferences("dragy_photo_sync_status", Context.MODE_PRIVATE);

        JSObject result = new JSObject();

        result.put("supported", true);
        result.put("enabled", config != null && config.enabled);
        result.put("paused", config != null && config.paused);
        result.put("configured", config != null && config.isConfigured());

        if (config != null) {
            result.put("deviceId", config.deviceId);
            result.put("deviceName", config.deviceName);
            result.put("devicePublicKey", config.devicePublicKey);
            result.put("ssid", config.ssid);
            result.put("chargingOnly", config.chargingOnly);
            result.put("buckets", new JSArray(config.buckets));
            result.put("folder", PhotoSyncUtils.displayName(config.folder));
            // Converts the baseline from seconds to milliseconds for the web layer.
            result.put("since", config.baselineSec * 1000L);
        }

        // The state depends on the settings first: "off" without enabled settings, "paused" when
        // paused. Only otherwise is the stored worker state used, defaulting to "waiting" when
        // none has been written.
        result.put(
            "state",
            config == null || !config.enabled
                ? "off"
                : config.paused
                ? "paused"
                : status.getString("state", "waiting")
        );

        result.put(
            "message",
            config == null || !config.enabled
                ? ""
                : config.paused
                ? "Paused"
                : status.getString("message", "Starting…")
        );

        result.put(
            "at",
            status.getLong("at", 0)
        );

        result.put(
            "lastSyncAt",
            status.getLong("lastSyncAt", 0)
        );

        result.put("done", status.getInt("done", 0));
        result.put("total", status.getInt("total", 0));

        result.put("bytes", status.getLong("bytes", 0));
        result.put("totalBytes", status.getLong("totalBytes", 0));

        // Row counts come from the synced table grouped by status, then are merged below for
        // display.
        long done = PhotoSyncUtils.countSynced(context, "done");
        long pending = PhotoSyncUtils.countSynced(context, "pending");
        long failed = PhotoSyncUtils.countSynced(context, "failed");
        long skipped = PhotoSyncUtils.countSynced(context, "skipped");

        // Example: 40 done, 5 pending, 2 failed and 3 skipped report synced 45, onTheWay 5 and
        // skipped 5.
        result.put("synced", done + pending);
        result.put("onTheWay", pending);
        result.put("skipped", skipped + failed);
        result.put("access", access());

        call.resolve(result);
    }

    // Lists image and video buckets with their item counts. The fields of PendingUpload are reused
    // here: fileName holds the bucket id, mimeType the display name, sizeBytes the item count and
    // isVideo the camera flag.
    @PluginMethod
    public void listFolders(PluginCall call) {
        JSArray folders = new JSArray();

        Context context = getContext();
        Map<String, PendingUpload> buckets = new LinkedHashMap<>();

        // Images and videos are queried in turn and merged into one map keyed by bucket id, so a
        // folder holding both kinds appears once with a combined count.
        Uri[] uris = new Uri[]{
            PhotoSyncUtils.imageUri(),
            PhotoSyncUtils.mediaVideoUri()
        };

        for (Uri uri : uris) {
            // RELATIVE_PATH is only requested on API 29 and later, where the column exists.
            String[] projection = Build.VERSION.SDK_INT >= 29
                ? new String[]{
                    MediaStore.MediaColumns.BUCKET_ID,
                    MediaStore.MediaColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.MediaColumns.RELATIVE_PATH
                }
                : new String[]{
                    MediaStore.MediaColumns.BUCKET_ID,
                    MediaStore.MediaColumns.BUCKET_DISPLAY_NAME
                };

            try (
                Cursor cursor =
                    context
                        .getContentResolver()
                        .query(
                            uri,
                            projection,
                            null,
                            null,
                            null
                        )
            ) {
                // A null cursor skips that collection, and the other one is still listed.
                if (cursor == null) continue;

                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    if (id == null) continue;

                    PendingUpload bucket =
                        buckets.get(id);

                    // Name and camera flag are taken from the first row seen for a bucket; later
                    // rows only add to the count.
                    if (bucket == null) {
                        bucket = new PendingUpload();

                        bucket.fileName = id;

                        bucket.mimeType =
                            cursor.getString(1) == null
                                ? "Other"
                                : cursor.getString(1);

                        String relativePath = projection.length > 2
                            ? cursor.getString(2)
                            : null;

                        // With a relative path, a bucket is marked as camera only when that path
                        // equals DCIM/Camera/. Without one, it is marked when the bucket name
                        // equals Camera, ignoring case.
                        bucket.isVideo =
                            (
                                relativePath != null
                                    ? "DCIM/Camera/"
                                    : "Camera"
                            ).equalsIgnoreCase(
                                relativePath != null
                                    ? relativePath
                                    : bucket.mimeType
                            );

                        buckets.put(id, bucket);
                    }

                    // Each row counts one item, so sizeBytes holds the number of media rows in the
                    // bucket.
                    bucket.sizeBytes++;
                }
            } catch (
                SecurityException | IllegalArgumentException ignored
            ) {
            }
        }

        List<PendingUpload> sorted =
            new ArrayList<>(
                buckets.values()
            );

        // Camera folders first, then the fullest folders.
        sorted.sort(
            (left, right) -> {
                // List.sort is stable, so ties keep insertion order. Example: A (camera, 10), B
                // (50) and C (50) sort as A, B, C.
                if (left.isVideo != right.isVideo) return left.isVideo ? -1 : 1;
                return Integer.compare(right.sizeBytes, left.sizeBytes);
            }
        );

        for (PendingUpload bucket : sorted) {
            JSObject row = new JSObject();

            row.put("id", bucket.fileName);
            row.put("name", bucket.mimeType);
            row.put("count", bucket.sizeBytes);
            row.put("camera", bucket.isVideo);

            folders.put(row);
        }

        JSObject result = new JSObject();

        result.put("folders", folders);

        call.resolve(result);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        // Only target "location" opens the location settings page; any other or missing target
        // opens this app's details page.
        Intent intent =
            "location".equals(
                call.getString("target", null)
            )
                ? new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS
                )
                : new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse(
                        "package:" + getContext().getPackageName()
                    )
                );

        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
        );

        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (
            Exception ignored
        ) {
            // Any failure to start the activity rejects the call instead of propagating.
            call.reject(
                "Couldn’t open settings"
            );
        }
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // Maps the requested kind to permission aliases declared in the class annotation, then
        // prompts, with accessResult as the callback.
        String[] aliases;

        switch (
            call.getString("kind", "")
        ) {
            case "media":
                // API 33 and later use the granular media permissions, API 29 to 32 the legacy
                // storage permission plus media location, and older versions the legacy permission
                // alone.
                aliases =
                    Build.VERSION.SDK_INT >= 33
                        ? new String[]{
                            "media",
                            "mediaLocation"
                        }
                        : Build.VERSION.SDK_INT >= 29
                            ? new String[]{
                                "mediaLegacy",
                                "mediaLocation"
                            }
                            : new String[]{
                                "mediaLegacy"
                            };

                break;

            case "location":
                aliases =
                    new String[]{
                        "location"
                    };

                break;

            case "backgroundLocation":
                // Before API 29 there is no separate background permission, so foreground location
                // is requested instead.
                if (
                    Build.VERSION.SDK_INT < 29
                ) {
                    aliases =
                        new String[]{
                            "location"
                        };

                    break;
                }

                // Background location is only requested once foreground location is granted;
                // otherwise the call is rejected without prompting.
                if (
                    getPermissionState("location")
                        != PermissionState.GRANTED
                ) {
                    call.reject(
                        "Allow location first"
                    );

                    return;
                }

                aliases =
                    new String[]{
                        "backgroundLocation"
                    };

                break;

            case "notifications":
                // Notifications need no runtime permission before API 33, so the call resolves at
                // once with the current access map.
                if (
                    Build.VERSION.SDK_INT < 33
                ) {
                    accessResult(call);
                    return;
                }

                aliases =
                    new String[]{
                        "notifications"
                    };

                break;

            default:
                call.reject(
                    "unknown kind"
                );

                return;
        }

        requestPermissionForAliases(
            aliases,
            call,
            "accessResult"
        );
    }

    @PluginMethod
    public void setPaused(PluginCall call) {
        Context context = getContext();

        SyncSettings config =
            PhotoSyncUtils.loadConfig(context);

        if (
            config == null ||
            !config.enabled
        ) {
            call.reject(
                "Photo sync is off"
            );

            return;
        }

        boolean wasPaused = config.paused;

        // A missing paused value means pause, because the default is TRUE.
        config.paused =
            Boolean.TRUE.equals(
                call.getBoolean(
                    "paused",
                    Boolean.TRUE
                )
            );

        // An unchanged value returns the status without saving, rescheduling or touching the
        // stored state.
        if (wasPaused == config.paused) {
            getStatus(call);
            return;
        }

        PhotoSyncUtils.saveConfig(context, config);

        // Writes the displayed state now, so a getStatus call right after sees it before any
        // worker runs.
        PhotoSyncUtils.saveSyncState(
            context,
            config.paused ? "paused" : "waiting",
            config.paused ? "Paused" : "Starting…"
        );

        PhotoSyncUtils.schedulePeriodicSync(context, false);

        // Only resuming starts an immediate run; pausing relies on the reschedule above.
        if (!config.paused)
            PhotoSyncUtils.enqueueNowSync(context);

        getStatus(call);
    }

    @PluginMethod
    public void syncNow(PluginCall call) {
        // Resolves as soon as the work is enqueued, without waiting for the sync to run or finish.
        PhotoSyncUtils.enqueueNowSync(
            getContext()
        );

        call.resolve();
    }
}
