/*
 * Runs one photo sync pass. It checks the settings, media permission, Wi-Fi name and charging
 * state, then confirms the chosen computer and earlier transfers with the server. After that it
 * loops: it scans MediaStore for new images and videos, packs them into a saved batch, rechecks
 * each entry against the store and uploads the batch. Outcomes are written through
 * PhotoSyncUtils.saveSyncState, and a local "synced" table records media ids as pending, done,
 * skipped or failed so later scans leave them out. The batch is saved between rounds, so a later
 * round reuses its key and transferId.
 */
package com.renlevo.dragy;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

import crypto.KeyBundle;
import sync.ApiClient;
import sync.SyncTask;

/**
 * Holds only static members. The state they share is the saved settings, the saved batch and the
 * synced table, reached through PhotoSyncUtils and PhotoSyncDatabase.
 */
public abstract class PhotoSyncHelper {
    public static final ReentrantLock syncLock = new ReentrantLock();

    /**
     * Returns true only when the active network is Wi-Fi, the current SSID equals config.ssid
     * after both pass through cleanSsid, and, if chargingOnly is set, the battery reports
     * charging. When updateStatus is true, each false result also writes the matching waiting or
     * error state. performSync always passes true.
     */
    public static boolean shouldSyncNow(Context ctx, SyncSettings config, boolean updateStatus) {
        if (!isOnWifi(ctx)) {
            if (updateStatus) PhotoSyncUtils.saveSyncState(ctx, "waiting", "Waiting for your home Wi-Fi (" + config.ssid + ")");
            return false;
        }
        // Being on Wi-Fi but getting a null name means the SSID could not be read at all. That
        // case is reported as an error rather than as waiting.
        String current = getCurrentWifiSsid(ctx);
        if (current == null) {
            if (updateStatus) PhotoSyncUtils.saveSyncState(ctx, "error", "Android hides the Wi-Fi name from Dragy. Allow location access “all the time” so Dragy can tell when you’re home.");
            return false;
        }
        final String expected = PhotoSyncUtils.cleanSsid(config.ssid);
        final String actual = PhotoSyncUtils.cleanSsid(current);
        // actual is null-checked first, so equals runs only on a non-null value. A null expected
        // never matches.
        if (actual == null || !actual.equals(expected)) {
            if (updateStatus) PhotoSyncUtils.saveSyncState(ctx, "waiting", "Waiting for your home Wi-Fi (" + config.ssid + ")");
            return false;
        }
        if (config.chargingOnly) {
            // Registering a null receiver for the sticky battery broadcast returns the last
            // battery intent without subscribing. Any nonzero plug type, or a status of charging
            // or full, counts as charging. A null intent counts as not charging.
            Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            boolean charging = battery != null && (battery.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) != 0
                    || battery.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) == android.os.BatteryManager.BATTERY_STATUS_CHARGING
                    || battery.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1) == android.os.BatteryManager.BATTERY_STATUS_FULL);
            if (!charging) {
                if (updateStatus) PhotoSyncUtils.saveSyncState(ctx, "waiting", "Waiting for the phone to charge");
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null unless the active network has Wi-Fi transport. On API 31 and above it first
     * reads the SSID from the capabilities' WifiInfo. If that is absent or cleans to null, it
     * falls back to WifiManager.getConnectionInfo. Every returned name has passed through
     * cleanSsid.
     */
    public static String getCurrentWifiSsid(Context ctx) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        Network net = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities cap = net == null ? null : cm.getNetworkCapabilities(net);
        if (cap == null || !cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null;
        if (Build.VERSION.SDK_INT >= 31 && cap.getTransportInfo() instanceof WifiInfo) {
            String ssid = PhotoSyncUtils.cleanSsid(((WifiInfo) cap.getTransportInfo()).getSSID());
            if (ssid != null) return ssid;
        }
        WifiManager wm = ctx.getSystemService(WifiManager.class);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        return info == null ? null : PhotoSyncUtils.cleanSsid(info.getSSID());
    }

    /**
     * Precondition: index is within batch.items. Closing batch.transferId is best effort.
     * batch.key always gets a new 32-byte random value. An emptied list saves null, so no batch
     * remains stored.
     */
    public static void dropPendingEntry(Context ctx, ApiClient api, SyncBatch batch, int index) {
        if (batch.transferId != null) try { api.closeTransfer(batch.transferId); } catch (IOException ignored) {}
        batch.items.remove(index);
        batch.transferId = null;
        // The fresh key goes with the cleared transferId, so the next upload of the shortened
        // batch starts a new transfer under a new key.
        byte[] fresh = new byte[32];
        Base64Codec.RANDOM.nextBytes(fresh);
        batch.key = Base64Codec.encode(fresh);
        PhotoSyncUtils.saveBatch(ctx, batch.items.isEmpty() ? null : batch);
    }

    /**
     * Supplies the label used in the user-facing messages, with a generic fallback when deviceName
     * is null or empty.
     */
    public static String getComputerName(SyncSettings config) {
        return config.deviceName == null || config.deviceName.isEmpty() ? "Your computer" : config.deviceName;
    }

    /**
     * Performs the same transport check as the first step of getCurrentWifiSsid, without reading
     * the network name.
     */
    public static boolean isOnWifi(Context ctx) {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        Network net = cm == null ? null : cm.getActiveNetwork();
        NetworkCapabilities cap = net == null ? null : cm.getNetworkCapabilities(net);
        return cap != null && cap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * The order of checks matters: 401 and 507 are handled before isRetryable is consulted. Only
     * 401 pauses sync and clears the token. 507 and retryable errors just wait. Any other error
     * shows its own message as an error state.
     */
    public static void handleApiError(Context ctx, SyncSettings config, ApiException e) {
        if (e.statusCode == 401) {
            pauseSync(ctx, config, true, "This phone was signed out of Dragy. Sign in again, then turn photo sync back on.");
        } else if (e.statusCode == 507) {
            PhotoSyncUtils.saveSyncState(ctx, "waiting", "Your Dragy cloud space is full. Waiting for " + getComputerName(config) + " to pick up the photos already sent.");
        } else if (e.isRetryable()) {
            PhotoSyncUtils.saveSyncState(ctx, "waiting", "Can’t reach Dragy right now. Trying again later.");
        } else {
            PhotoSyncUtils.saveSyncState(ctx, "error", e.getMessage());
        }
    }

    /**
     * Preflight checks run once and return early on failure, each writing its state. The labelled
     * loop then runs rounds until the worker is stopped, a round returns, or a break ends the run.
     */
    public static void performSync(Context context, SyncTask worker) {
        SyncSettings config = PhotoSyncUtils.loadConfig(context);
        if (config == null || !config.enabled) return;
        if (config.paused) { PhotoSyncUtils.saveSyncState(context, "paused", "Paused"); return; }
        if (!config.isConfigured()) { PhotoSyncUtils.saveSyncState(context, "error", "Open Dragy to finish setting up photo sync."); return; }
        String permission = PhotoSyncUtils.mediaPermissionState(context);
        if (!"granted".equals(permission)) {
            PhotoSyncUtils.saveSyncState(context, "error", "partial".equals(permission)
                    ? "Dragy can only see the photos you picked. Allow access to all photos and videos so new ones can be sent."
                    : "Allow Dragy to see your photos and videos so new ones can be sent.");
            return;
        }
        if (!shouldSyncNow(context, config, true)) return;
        // Falls back to "0" when the package lookup throws or versionName is null.
        String appVersion = "0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (pi.versionName != null) appVersion = pi.versionName;
        } catch (Exception ignored) {}
        ApiClient api = new ApiClient(config.origin, config.token, appVersion);
        try {
            RemoteComputer selected = null;
            // Keeps the last computer whose id matches config.deviceId. No match means the
            // computer is gone, and sync is paused without clearing the token.
            for (RemoteComputer c : api.listComputers()) if (c.id.equals(config.deviceId)) selected = c;
            if (selected == null) {
                pauseSync(context, config, false, getComputerName(config) + " was removed from your account. Choose another computer for photo sync.");
                return;
            }
            // A changed public key for the same computer also pauses sync, so nothing is encrypted
            // to a key other than the one set up.
            if (!config.devicePublicKey.equals(selected.publicKey)) {
                pauseSync(context, config, false, getComputerName(config) + "’s security key changed. Open Dragy and set up photo sync again.");
                return;
            }
            // Earlier transfers are resolved before any new upload. A false result means
            // confirmPendingTransfers has already paused sync and reported why.
            if (!confirmPendingTransfers(context, api, config)) return;
        } catch (ApiException e) { handleApiError(context, config, e); return; }
        catch (IOException e) { PhotoSyncUtils.saveSyncState(context, "waiting", "Can’t reach Dragy right now. Trying again later."); return; }
        // The label lets the verification step restart a whole round with continue sync after
        // dropping an entry. Each round reloads the config, so a pause or disable made between
        // rounds is seen. A disable breaks without writing state, while a pause writes "paused".
        sync:
        while (!worker.worker.isStopped()) {
            config = PhotoSyncUtils.loadConfig(context);
            if (config == null || !config.enabled) break;
            if (config.paused) { PhotoSyncUtils.saveSyncState(context, "paused", "Paused"); return; }
            if (!shouldSyncNow(context, config, true)) return;
            SyncBatch batch = PhotoSyncUtils.loadBatch(context);
            // A batch saved for a different deviceId is discarded, and its transfer is closed on a
            // best-effort basis.
            if (batch != null && !config.deviceId.equals(batch.deviceId)) {
                if (batch.transferId != null) try { api.closeTransfer(batch.transferId); } catch (IOException ignored) {}
                PhotoSyncUtils.saveBatch(context, null);
                batch = null;
            }
            // A new scan runs only when no batch is saved. Otherwise the saved batch is verified
            // and uploaded again.
            if (batch == null) {
                PhotoSyncUtils.saveSyncState(context, "syncing", "Looking for new photos…");
                List<String> buckets = config.buckets;
                long after = config.baselineSec;
                // Media already handled, except failures that may still be retried.
                Set<Long> synced = new HashSet<>();
                // An id is left out if its state is not failed, or if it has failed three or more
                // times (size holds the attempt count), or if it failed within the last hour
                // (3,600,000 ms). For example, an item that failed twice two hours ago is retried,
                // but one that failed twice thirty minutes ago is not.
                try (Cursor c = PhotoSyncDatabase.getInstance(context).getReadableDatabase().rawQuery(
                        "SELECT media_id FROM synced WHERE state != ? OR size >= 3 OR at > ?",
                        new String[]{"failed", Long.toString(System.currentTimeMillis() - 3_600_000L)})) {
                    while (c.moveToNext()) synced.add(c.getLong(0));
                }
                List<MediaReader> items = new ArrayList<>();
                // With no buckets chosen, items stays empty. The batch then ends up empty, and the
                // round reports "Up to date".
                if (!buckets.isEmpty()) {
                    // For buckets [a, b] this builds "bucket_id IN (?,?)" with args [after, a, b].
                    // Zero-size rows are excluded, and on API 29 and above so are rows still
                    // pending.
                    StringBuilder where = new StringBuilder("date_added >= ? AND _size > 0 AND bucket_id IN (");
                    List<String> args = new ArrayList<>();
                    args.add(Long.toString(after));
                    for (int i = 0; i < buckets.size(); i++) { where.append(i == 0 ? "?" : ",?"); args.add(buckets.get(i)); }
                    where.append(')');
                    if (Build.VERSION.SDK_INT >= 29) where.append(" AND is_pending = 0");
                    String[] cols = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED};
                    ContentResolver cr = context.getContentResolver();
                    // Pass 0 reads images and pass 1 reads videos, each in date_added order. Each
                    // pass takes at most 200 rows not already in synced; skipped rows do not count
                    // toward that cap. A SecurityException or IllegalArgumentException skips that
                    // collection only.
                    for (int m = 0; m < 2; m++) {
                        boolean video = m == 1;
                        try (Cursor c = cr.query(video ? PhotoSyncUtils.mediaVideoUri() : PhotoSyncUtils.imageUri(), cols, where.toString(), args.toArray(new String[0]), "date_added ASC")) {
                            if (c == null) continue;
                            int found = 0;
                            while (c.moveToNext() && found < 200) {
                                if (synced.contains(c.getLong(0))) continue;
                                found++;
                                MediaReader item = new MediaReader();
                                item.context = context.getApplicationContext();
                                item.mediaId = c.getLong(0);
                                item.displayName = c.getString(1) == null ? (video ? "video.mp4" : "photo.jpg") : c.getString(1);
                                item.size = c.getLong(2);
                                item.mimeType = c.getString(3) == null ? "application/octet-stream" : c.getString(3);
                                item.dateAdded = c.getLong(4);
                                long modified = c.getLong(5);
                                item.modifiedSec = modified;
                                // mtime is in milliseconds, or -1 when DATE_MODIFIED is not
                                // positive. modifiedSec keeps the raw seconds for the later
                                // recheck.
                                item.mtime = modified > 0 ? modified * 1000L : -1;
                                item.isVideo = video;
                                items.add(item);
                            }
                        } catch (SecurityException | IllegalArgumentException ignored) {}
                    }
                    // Merges both kinds by date_added and keeps the oldest 200. For example, 150
                    // images and 120 videos give 270 items, and the first 200 are kept.
                    items.sort(Comparator.comparingLong(m -> m.dateAdded));
                    if (items.size() > 200) items = new ArrayList<>(items.subList(0, 200));
                }
                // Each new batch gets a random 32-byte key stored as base64. deviceId is stored so
                // a later round can detect a change of computer.
                batch = new SyncBatch();
                byte[] key = new byte[32];
                Base64Codec.RANDOM.nextBytes(key);
                batch.key = Base64Codec.encode(key);
                batch.deviceId = config.deviceId;
                batch.folder = PhotoSyncUtils.displayName(config.folder);
                Set<String> seenHashes = new HashSet<>();
                List<Long> batchSizes = new ArrayList<>();
                for (MediaReader item : items) {
                    // A stop ends collection early. The entries gathered so far are still saved below.
                    if (worker.worker.isStopped()) break;
                    // Keep each batch within 100 items and 512 MiB.
                    List<Long> nextSizes = new ArrayList<>(batchSizes); nextSizes.add(item.size);
                    int used = 0; long usedBytes = 0;
                    // Counts how many of nextSizes fit: it stops at 100 items, or when adding a
                    // size would pass 512 MiB, though the first item always fits. For example,
                    // [300 MiB, 250 MiB] gives used = 1 < 2, so collection stops. A single 600 MiB
                    // item gives used = 1 and still fits.
                    for (long size : nextSizes) { if (used >= 100 || (used > 0 && usedBytes + size > 512L * 1024 * 1024)) break; used++; usedBytes += size; }
                    // Items past the limit are not recorded, so a later scan picks them up for
                    // another batch.
                    if (used < nextSizes.size()) break;
                    String hash;
                    try { hash = item.hashContent(); } catch (IOException e) {
                        // Record the unreadable item as failed; the size column counts the attempts.
                        long mediaId = item.mediaId;
                        // The attempt count is read and written under PhotoSyncUtils.SYNC_LOCK. If sync was
                        // turned off in the meantime, nothing is written.
                        synchronized (PhotoSyncUtils.SYNC_LOCK) {
                            // This continue leaves the synchronized block and moves on to the next
                            // item, the same as the continue after it.
                            if (!PhotoSyncUtils.isSyncEnabled(context)) continue;
                            long attempts;
                            try (Cursor failed = PhotoSyncDatabase.getInstance(context).getReadableDatabase().rawQuery("SELECT size FROM synced WHERE media_id = ? AND state = ?", new String[]{Long.toString(mediaId), "failed"})) {
                                // With no failed row, attempts starts at 0, so the stored counts
                                // run 1, 2, 3. At 3 the scan query leaves the item out for good.
                                attempts = failed.moveToFirst() ? failed.getLong(0) : 0L;
                            }
                            PhotoSyncUtils.writeSyncedItem(context, mediaId, "", attempts + 1L, "failed", null);
                        }
                        continue;
                    }
                    // A second item with the same hash in this batch is marked done with no
                    // transfer and is not uploaded.
                    if (!seenHashes.add(hash)) { PhotoSyncUtils.recordSyncedItemIfEnabled(context, item.mediaId, hash, item.size, "done", null); continue; }
                    // Content already recorded as pending or done under any media id is also
                    // marked done instead of being sent again. Skipped and failed rows do not
                    // count as copies.
                    try (Cursor dup = PhotoSyncDatabase.getInstance(context).getReadableDatabase().rawQuery("SELECT 1 FROM synced WHERE hash = ? AND state != ? AND state != ?", new String[]{hash, "skipped", "failed"})) {
                        if (dup.moveToFirst()) { PhotoSyncUtils.recordSyncedItemIfEnabled(context, item.mediaId, hash, item.size, "done", null); continue; }
                    }
                    MediaItem bi = new MediaItem();
                    // Only these plain fields are saved in the batch. The reader itself is not
                    // kept, and a new one is built during verification.
                    bi.mediaId = item.mediaId; bi.displayName = item.displayName; bi.size = item.size; bi.mimeType = item.mimeType; bi.mtime = item.mtime; bi.modifiedSec = item.modifiedSec; bi.hash = hash; bi.video = item.isVideo;
                    batch.items.add(bi);
                    batchSizes.add(item.size);
                }
                // An empty batch is never saved.
                if (batch.items.isEmpty()) batch = null; else PhotoSyncUtils.saveBatch(context, batch);
            }
            if (batch == null) {
                // Writes "Up to date" only when the worker has not been stopped, so a stopped run
                // does not claim completion.
                if (!worker.worker.isStopped()) PhotoSyncUtils.saveSyncState(context, "idle", "Up to date");
                return;
            }
            // Each saved entry is looked up again by id. Its size comes from the file descriptor's
            // stat size when that is available, otherwise from MediaStore. A failed lookup or a
            // change in size or modifiedSec drops that entry and restarts the round, which
            // rechecks all remaining entries.
            List<MediaItem> entries = batch.items;
            List<MediaReader> open = new ArrayList<>();
            for (int i = 0; i < entries.size(); i++) {
                MediaItem bi = entries.get(i);
                MediaReader current = null;
                String[] cols = {MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED};
                Uri collection = bi.video ? PhotoSyncUtils.mediaVideoUri() : PhotoSyncUtils.imageUri();
                try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(collection, bi.mediaId), cols, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        current = new MediaReader();
                        current.context = context.getApplicationContext();
                        current.mediaId = bi.mediaId; current.displayName = bi.displayName; current.size = c.getLong(0);
                        // The descriptor is opened only to read the current size and is closed
                        // right away. An open failure counts as a mismatch.
                        try (ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(current.contentUri(), "r")) {
                            if (fd != null && fd.getStatSize() >= 0) current.size = fd.getStatSize();
                        } catch (Exception e) { current = null; }
                        if (current != null) { current.mimeType = bi.mimeType; current.modifiedSec = c.getLong(1); current.mtime = bi.mtime; current.isVideo = bi.video; }
                    }
                } catch (SecurityException | IllegalArgumentException e) { current = null; }
                // After the drop, the next round reloads the shortened batch. If the drop emptied
                // the list, the saved batch is null and the next round scans afresh.
                if (current == null || current.size != bi.size || current.modifiedSec != bi.modifiedSec) { dropPendingEntry(context, api, batch, i); continue sync; }
                // The hash is recomputed only when batch.transferId is set. A read failure drops the
                // entry the same way a mismatch does.
                if (batch.transferId != null) try { if (!bi.hash.equals(current.hashContent())) { dropPendingEntry(context, api, batch, i); continue sync; } } catch (IOException e) { dropPendingEntry(context, api, batch, i); continue sync; }
                // open gets one reader per entry, in entry order, because any failure restarts the
                // round before reaching here. An index into the batch therefore also indexes open.
                open.add(current);
            }
            // These totals drive the progress state and the notification. They use the stored
            // sizes, which the recheck above has just matched.
            long totalBytes = 0;
            for (MediaItem bi : entries) totalBytes += bi.size;
            int totalFiles = entries.size();
            String computerName = getComputerName(config);
            String title = "Sending photos to " + computerName;
            String computerLabel = totalFiles == 1 ? "1 photo or video" : totalFiles + " photos and videos";
            PhotoSyncUtils.saveSyncState(context, "syncing", totalFiles == 1 ? "Sending 1 item" : "Sending " + totalFiles + " items");
            PhotoSyncUtils.saveSyncProgress(context, 0, totalFiles, 0, totalBytes);
            worker.updateNotification(0, title, computerLabel);
            // One-element arrays let SyncCondition, which receives them, change values that this
            // method reads after upload. cancelled is read in the StoppedException handler.
            final long[] uploadedBytesTracker = new long[] {0};
            final long[] uploadStartTime = new long[] {System.currentTimeMillis()};
            final boolean[] cancelled = {false};
            KeyBundle keys = new KeyBundle(config.deviceId, Base64Codec.decode(config.shared), Base64Codec.decode(config.myPublicKey), Base64Codec.decode(config.devicePublicKey));
            try {
                // On success every entry is recorded as pending under the returned transfer id,
                // for confirmPendingTransfers to settle in a later run. The batch is then cleared,
                // and the loop goes on to scan again.
                String sentTransferId = PhotoSyncUtils.uploadBatch(api, keys, open, batch.folder, Base64Codec.decode(batch.key), batch.transferId, new SyncCondition(batch, context, totalFiles, uploadedBytesTracker, worker, title, api, config, uploadStartTime, cancelled));
                for (MediaItem bi : entries) PhotoSyncUtils.recordSyncedItemIfEnabled(context, bi.mediaId, bi.hash, bi.size, "pending", sentTransferId);
                PhotoSyncUtils.saveBatch(context, null);
                PhotoSyncUtils.markSyncTime(context);
                PhotoSyncUtils.saveSyncProgress(context, totalFiles, totalFiles, totalBytes, totalBytes);
            } catch (BatchItemException e) {
                // Only the failing entry is dropped. There is no break, so the next round retries
                // the rest under a fresh key.
                dropPendingEntry(context, api, batch, e.index);
            } catch (StoppedException e) {
                // A pause takes precedence. If cancelled is set, shouldSyncNow rewrites the reason
                // for waiting; otherwise a generic waiting state is written. Every path breaks and
                // leaves the saved batch for a later run.
                SyncSettings latest = PhotoSyncUtils.loadConfig(context);
                if (latest != null && latest.paused) { PhotoSyncUtils.saveSyncState(context, "paused", "Paused"); break; }
                if (latest != null && cancelled[0]) { shouldSyncNow(context, latest, true); break; }
                PhotoSyncUtils.saveSyncState(context, "waiting", "Will continue shortly"); break;
            } catch (ApiException e) {
                // When the batch is too large, a single entry is marked "skipped", which the scan
                // query then always leaves out. Otherwise the batch is cut down to its first entry
                // with a fresh random key, and batch.transferId is closed. For example, after a 413
                // on 5 entries, entry 0 goes alone. The other 4 are unrecorded and come back in the
                // next scan.
                if (e.statusCode == 413 && "too_large".equals(e.errorCode)) {
                    if (entries.size() == 1) { MediaItem bi = entries.get(0); PhotoSyncUtils.recordSyncedItemIfEnabled(context, bi.mediaId, bi.hash, bi.size, "skipped", null); PhotoSyncUtils.saveBatch(context, null); }
                    else { SyncBatch smaller = new SyncBatch(); byte[] fresh = new byte[32]; Base64Codec.RANDOM.nextBytes(fresh); smaller.key = Base64Codec.encode(fresh); smaller.deviceId = batch.deviceId; smaller.folder = batch.folder; smaller.items.add(entries.get(0)); if (batch.transferId != null) try { api.closeTransfer(batch.transferId); } catch (IOException ignored) {} PhotoSyncUtils.saveBatch(context, smaller); }
                    continue;
                }
                // On a 404 while batch.transferId is set, it is cleared and the same entries are sent
                // again in the next round.
                if (e.statusCode == 404 && batch.transferId != null) { batch.transferId = null; PhotoSyncUtils.saveBatch(context, batch); continue; }
                // Any other API error ends the run through handleApiError and keeps the saved
                // batch as it is.
                handleApiError(context, config, e); break;
            } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
                // Network, crypto and decoding errors end the run as waiting and leave the saved
                // batch for a later run.
                PhotoSyncUtils.saveSyncState(context, "waiting", "Couldn’t send right now. Trying again later."); break;
            } finally {
                // Runs on every exit from the try, including continue and break, so each opened
                // reader is closed once per round.
                for (MediaReader item : open) item.closeHandles();
            }
        }
    }

    /**
     * Collects the distinct pending transfer ids and queries the server in pages of 150. For
     * example, 320 ids make pages of 150, 150 and 20. Code 1 marks that transfer's rows done.
     * Codes 2 and 3 delete its pending rows, so a later scan finds that media again. Any other
     * code leaves the rows pending.
     */
    public static boolean confirmPendingTransfers(Context context, ApiClient api, SyncSettings config) throws ApiException, IOException {
        List<String> transferIds = new ArrayList<>();
        try (Cursor c = PhotoSyncDatabase.getInstance(context).getReadableDatabase().rawQuery("SELECT DISTINCT transfer_id FROM synced WHERE state = ? AND transfer_id IS NOT NULL", new String[]{"pending"})) {
            while (c.moveToNext()) transferIds.add(c.getString(0));
        }
        final int transferBatchSize = 150;
        for (int offset = 0; offset < transferIds.size(); offset += transferBatchSize) {
            List<String> page = transferIds.subList(offset, Math.min(transferIds.size(), offset + transferBatchSize));
            JSONObject transfers = api.transferPayload(page);
            for (String transferId : page) {
                switch (PhotoSyncUtils.recipientStateCode(transferId, config.deviceId, transfers)) {
                    case 1: ContentValues done = new ContentValues(); done.put("state", "done"); PhotoSyncDatabase.getInstance(context).getWritableDatabase().update("synced", done, "transfer_id = ? AND state = ?", new String[]{transferId, "pending"}); break;
                    case 2: PhotoSyncDatabase.getInstance(context).getWritableDatabase().delete("synced", "transfer_id = ? AND state = ?", new String[]{transferId, "pending"}); break;
                    case 3:
                        PhotoSyncDatabase.getInstance(context).getWritableDatabase().delete("synced", "transfer_id = ? AND state = ?", new String[]{transferId, "pending"});
                        // Code 3 also pauses sync and returns false at once. Later pages are not
                        // queried, and their rows stay pending for the next run.
                        config.paused = true; PhotoSyncUtils.saveConfigIfEnabled(context, config);
                        PhotoSyncUtils.schedulePeriodicSync(context, false);
                        PhotoSyncUtils.saveSyncState(context, "error", getComputerName(config) + " didn’t accept the photos, so photo sync is paused. Open Dragy on both devices, then resume.");
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Sets paused and, when forgetToken is true, clears the token. It then saves the config
     * through saveConfigIfEnabled, calls schedulePeriodicSync with false, and writes message as an
     * error state. Callers return right after.
     */
    public static void pauseSync(Context context, SyncSettings config, boolean forgetToken, String message) {
        config.paused = true;
        if (forgetToken) config.token = null;
        PhotoSyncUtils.saveConfigIfEnabled(context, config); PhotoSyncUtils.schedulePeriodicSync(context, false); PhotoSyncUtils.saveSyncState(context, "error", message);
    }
}
