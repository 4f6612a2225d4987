package com.renlevo.dragy;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import crypto.KeyBundle;
import segment.Segment;
import sync.ApiClient;
import sync.EphemeralKeyPair;

/**
 * What photo sync, the widget and the notifications share: the stored config, status and batch,
 * the synced table, the work schedule, the encrypted widget store, the notifications with their
 * actions, and the transfer upload.
 */
public abstract class PhotoSyncUtils {
    // Guards the photo sync stores and the synced table.
    public static final Object SYNC_LOCK = new Object();
    // Guards the widget store's read-modify-write of the snapshot and tokens.
    public static final Object WIDGET_LOCK = new Object();

    public static final String DEFAULT_ORIGIN = "https://app.example";
    private static final String CONFIG_PREFS = "dragy_photo_sync";
    private static final String STATUS_PREFS = "dragy_photo_sync_status";
    private static final String WIDGET_PREFS = "dragy_widget";
    private static final String WIDGET_KEY = "dragy_widget_key";
    private static final String PERIODIC_WORK = "dragy-photo-sync";
    private static final String NOW_WORK = "dragy-photo-sync-now";
    private static final String MEDIA_WORK = "dragy-photo-sync-media";
    private static final String MEDIA_TAG = "dragy-photo-sync-media-trigger";
    private static final int APPROVAL_NOTIFICATION = 7;
    public static final int ARRIVAL_NOTIFICATION = 8;
    private static final int SEGMENT_SIZE = 4 * 1024 * 1024;

    // ── Config, status and the saved batch ─────────────────────────────────

    private static SharedPreferences prefs(Context ctx, String name) {
        return ctx.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Null when nothing is stored or the stored JSON can't be read. */
    public static SyncSettings loadConfig(Context ctx) {
        String json = prefs(ctx, CONFIG_PREFS).getString("config", null);
        try {
            return json == null ? null : SyncSettings.fromJson(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveConfig(Context ctx, SyncSettings config) {
        synchronized (SYNC_LOCK) {
            try {
                prefs(ctx, CONFIG_PREFS).edit().putString("config", config.toJson().toString()).commit();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Saves only while the stored config is still enabled, so a run never undoes a disable. */
    public static void saveConfigIfEnabled(Context ctx, SyncSettings config) {
        synchronized (SYNC_LOCK) {
            if (isSyncEnabled(ctx)) saveConfig(ctx, config);
        }
    }

    public static boolean isSyncEnabled(Context ctx) {
        SyncSettings config = loadConfig(ctx);
        return config != null && config.enabled;
    }

    /** The server the app talks to: the origin photo sync stores, else the fixed one. */
    public static String origin(Context ctx) {
        SyncSettings config = loadConfig(ctx);
        return config == null || config.origin == null ? DEFAULT_ORIGIN : config.origin;
    }

    public static void saveSyncState(Context ctx, String state, String message) {
        prefs(ctx, STATUS_PREFS).edit().putString("state", state).putString("message", message)
            .putLong("at", System.currentTimeMillis()).commit();
    }

    public static void saveSyncProgress(Context ctx, int done, int total, long bytes, long totalBytes) {
        prefs(ctx, STATUS_PREFS).edit().putInt("done", done).putInt("total", total)
            .putLong("bytes", bytes).putLong("totalBytes", totalBytes).commit();
    }

    public static void markSyncTime(Context ctx) {
        prefs(ctx, STATUS_PREFS).edit().putLong("lastSyncAt", System.currentTimeMillis()).commit();
    }

    public static SyncBatch loadBatch(Context ctx) {
        String json = prefs(ctx, CONFIG_PREFS).getString("batch", null);
        if (json == null) return null;
        try {
            JSONObject object = new JSONObject(json);
            SyncBatch batch = new SyncBatch();
            JSONArray items = object.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) batch.items.add(MediaItem.fromJson(items.getJSONObject(i)));
            batch.transferId = object.optString("transferId", null);
            batch.key = object.getString("key");
            batch.deviceId = object.optString("deviceId", null);
            batch.folder = object.optString("folder", null);
            return batch;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Null removes the saved batch. */
    public static void saveBatch(Context ctx, SyncBatch batch) {
        synchronized (SYNC_LOCK) {
            SharedPreferences.Editor editor = prefs(ctx, CONFIG_PREFS).edit();
            if (batch == null) {
                editor.remove("batch").commit();
                return;
            }
            try {
                JSONArray items = new JSONArray();
                for (MediaItem item : batch.items) items.put(item.toJson());
                editor.putString("batch", new JSONObject().put("items", items).put("transferId", batch.transferId)
                    .put("key", batch.key).put("deviceId", batch.deviceId).put("folder", batch.folder).toString()).commit();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ── The synced table ────────────────────────────────────────────────────

    public static void writeSyncedItem(Context ctx, long mediaId, String hash, long size, String state, String transferId) {
        ContentValues row = new ContentValues();
        row.put("media_id", mediaId);
        row.put("hash", hash);
        row.put("size", size);
        row.put("state", state);
        row.put("transfer_id", transferId);
        row.put("at", System.currentTimeMillis());
        synchronized (SYNC_LOCK) {
            PhotoSyncDatabase.getInstance(ctx).getWritableDatabase()
                .insertWithOnConflict("synced", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static void recordSyncedItemIfEnabled(Context ctx, long mediaId, String hash, long size, String state, String transferId) {
        synchronized (SYNC_LOCK) {
            if (isSyncEnabled(ctx)) writeSyncedItem(ctx, mediaId, hash, size, state, transferId);
        }
    }

    public static long countSynced(Context ctx, String state) {
        return DatabaseUtils.queryNumEntries(PhotoSyncDatabase.getInstance(ctx).getReadableDatabase(),
            "synced", "state = ?", new String[]{state});
    }

    // ── Work schedule ───────────────────────────────────────────────────────

    /**
     * Keeps the hourly run and the new-media trigger while sync is on and not paused, else cancels
     * them. replace updates a scheduled run whose charging constraint changed.
     */
    public static void schedulePeriodicSync(Context ctx, boolean replace) {
        WorkManager work = WorkManager.getInstance(ctx);
        SyncSettings config = loadConfig(ctx);
        if (config == null || !config.enabled || config.paused) {
            work.cancelUniqueWork(PERIODIC_WORK);
            work.cancelUniqueWork(MEDIA_WORK);
            return;
        }
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED)
            .setRequiresCharging(config.chargingOnly).build();
        work.enqueueUniquePeriodicWork(PERIODIC_WORK,
            replace ? ExistingPeriodicWorkPolicy.UPDATE : ExistingPeriodicWorkPolicy.KEEP,
            new PeriodicWorkRequest.Builder(PhotoSyncWorker.class, 1, TimeUnit.HOURS).setConstraints(constraints).build());
        scheduleMediaTrigger(ctx, 4);
    }

    public static void enqueueNowSync(Context ctx) {
        WorkManager.getInstance(ctx).enqueueUniqueWork(NOW_WORK, ExistingWorkPolicy.KEEP,
            new OneTimeWorkRequest.Builder(PhotoSyncWorker.class)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build());
    }

    /** A run once new photos or videos appear, quietSeconds after the last change. */
    public static void scheduleMediaTrigger(Context ctx, int quietSeconds) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED)
            .addContentUriTrigger(imageUri(), true).addContentUriTrigger(mediaVideoUri(), true)
            .setTriggerContentUpdateDelay(Duration.ofSeconds(quietSeconds)).build();
        WorkManager.getInstance(ctx).enqueueUniqueWork(MEDIA_WORK, ExistingWorkPolicy.REPLACE,
            new OneTimeWorkRequest.Builder(PhotoSyncWorker.class).addTag(MEDIA_TAG).setConstraints(constraints).build());
    }

    // ── Media ───────────────────────────────────────────────────────────────

    public static Uri imageUri() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    public static Uri mediaVideoUri() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }

    /** "granted" for all photos and videos, "partial" for the ones the user picked, else "denied". */
    public static String mediaPermissionState(Context ctx) {
        if (Build.VERSION.SDK_INT < 33) return granted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) ? "granted" : "denied";
        if (granted(ctx, Manifest.permission.READ_MEDIA_IMAGES) && granted(ctx, Manifest.permission.READ_MEDIA_VIDEO)) return "granted";
        if (Build.VERSION.SDK_INT >= 34 && granted(ctx, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) return "partial";
        return "denied";
    }

    private static boolean granted(Context ctx, String permission) {
        return ctx.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The SSID without Android's quotes; null when there is none or Android hides it. */
    public static String cleanSsid(String ssid) {
        if (ssid == null) return null;
        String value = ssid.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
        if (value.isEmpty() || value.equals("<unknown ssid>")) return null;
        return value;
    }

    /** The folder the computer files this phone's photos under; the phone's model when none is set. */
    public static String displayName(String folder) {
        String name = folder == null ? "" : TextUtil.truncate(folder, 64);
        return PathSanitizer.sanitizeFileName(name.isEmpty() ? Build.MODEL : name);
    }

    // ── The widget store ────────────────────────────────────────────────────

    private static SecretKey widgetKey() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(WIDGET_KEY)) return (SecretKey) store.getKey(WIDGET_KEY, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(WIDGET_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).build());
        return generator.generateKey();
    }

    /** Null when the value is missing or can't be decrypted. */
    public static String getEncryptedWidgetPref(Context ctx, String name) {
        String stored = prefs(ctx, WIDGET_PREFS).getString(name, null);
        if (stored == null) return null;
        try {
            byte[] sealed = Base64Codec.decode(stored);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, widgetKey(), new GCMParameterSpec(128, sealed, 0, 12));
            return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Stored as the 12-byte IV and the AES-GCM ciphertext of a key that stays in the keystore. */
    public static void putEncryptedWidgetPref(Context ctx, String name, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, widgetKey());
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            prefs(ctx, WIDGET_PREFS).edit().putString(name, Base64Codec.encode(out)).commit();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ShareState loadSnapshot(Context ctx) {
        String json = getEncryptedWidgetPref(ctx, "snapshot");
        try {
            return json == null ? null : ShareState.fromJson(json);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static void removeWidgetToken(Context ctx, String id) {
        synchronized (WIDGET_LOCK) {
            LinkedHashMap<String, Object[]> tokens = ShareState.parseTokens(getEncryptedWidgetPref(ctx, "tokens"));
            if (tokens.remove(id) != null) putEncryptedWidgetPref(ctx, "tokens", ShareState.serializeTokens(tokens));
        }
    }

    public static void clearWidgetStore(Context ctx) {
        synchronized (WIDGET_LOCK) {
            prefs(ctx, WIDGET_PREFS).edit().clear().commit();
        }
    }

    // ── Notifications and their actions ─────────────────────────────────────

    public static boolean canPostNotifications(Context ctx) {
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
            && (Build.VERSION.SDK_INT < 33 || granted(ctx, Manifest.permission.POST_NOTIFICATIONS));
    }

    public static PendingIntent mainActivityPendingIntent(Context ctx, int requestCode) {
        Intent intent = new Intent(ctx, MainActivity.class).setAction(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent viewUrlPendingIntent(int requestCode, Context ctx, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), ctx, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(ctx, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static PendingIntent denyPendingIntent(int requestCode, Context ctx, String transferId) {
        Intent intent = new Intent(ctx, DragyActionReceiver.class).setAction("com.renlevo.dragy.action.DENY")
            .setPackage(ctx.getPackageName()).putExtra("transferId", transferId);
        return PendingIntent.getBroadcast(ctx, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static String channel(Context ctx) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        if (manager != null && NotificationTimeHelper.getFallbackChannel(manager) == null) {
            manager.createNotificationChannel(NotificationTimeHelper.createFallbackChannel("Transfers"));
        }
        return "fcm_fallback_notification_channel";
    }

    /** A notification about one transfer; a tap opens the app. */
    public static NotificationCompat.Builder newTransferNotificationBuilder(Context ctx, String transferId) {
        return new NotificationCompat.Builder(ctx, channel(ctx))
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(ctx.getColor(R.color.dragy_blue))
            .setContentIntent(mainActivityPendingIntent(ctx, TextUtil.combineHash(transferId, 0)))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE);
    }

    /** Posts or replaces the transfer's approval notification. */
    public static void notifyApproval(Context ctx, String transferId, NotificationCompat.Builder builder) {
        if (!canPostNotifications(ctx)) return;
        try {
            NotificationManagerCompat.from(ctx).notify("approval-" + transferId, APPROVAL_NOTIFICATION, builder.build());
        } catch (SecurityException ignored) {
        }
    }

    /** The approval request with its Deny and Approve actions; silent when it repeats one. */
    public static void showApprovalNotification(Context ctx, String transferId, String from, String body, boolean silent) {
        NotificationCompat.Builder b = newTransferNotificationBuilder(ctx, transferId)
            .setContentTitle(from == null || from.isEmpty() ? "Files waiting for your approval" : from)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setSilent(silent)
            .addAction(0, "Deny", denyPendingIntent(TextUtil.combineHash(transferId, 2), ctx, transferId))
            .addAction(0, "Approve", viewUrlPendingIntent(TextUtil.combineHash(transferId, 1), ctx, "dragy://t/" + transferId + "/approve"));
        notifyApproval(ctx, transferId, b);
    }

    /** Replaces the approval notification with a message that only the app can answer now. */
    public static void showOpenAppNotification(Context ctx, String transferId, String message) {
        notifyApproval(ctx, transferId, newTransferNotificationBuilder(ctx, transferId)
            .setContentTitle("Files waiting for your approval").setContentText(message).setAutoCancel(true));
    }

    public static void cancelApprovalNotification(Context ctx, String transferId) {
        NotificationManagerCompat.from(ctx).cancel("approval-" + transferId, APPROVAL_NOTIFICATION);
    }

    public static void cancelApprovalNotifications(Context ctx) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        if (manager == null) return;
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (posted.getTag() != null && posted.getTag().startsWith("approval-")) manager.cancel(posted.getTag(), posted.getId());
        }
    }

    /**
     * Posts the arrival of a transfer, tagged arrival-<id>, with a copy action for its text or code.
     * False when notifications can't be shown.
     */
    public static boolean showReceivedNotification(Context ctx, ReceivedMessage m) {
        if (!canPostNotifications(ctx)) return false;
        String tag = "arrival-" + m.id;
        String title = TextUtil.truncate(m.title, 80);
        String body = TextUtil.truncate(m.body, 300);
        if ("files".equals(m.kind) && body.isEmpty() && !m.paths.isEmpty()) {
            List<String> names = new ArrayList<>();
            for (String path : m.paths) {
                String safe = PathSanitizer.sanitizePath(path);
                if (safe != null) names.add(safe);
            }
            body = TextUtil.truncate(String.join(", ", names), 300);
        }
        NotificationCompat.Builder b = newTransferNotificationBuilder(ctx, m.id)
            .setContentTitle(title.isEmpty() ? "Dragy" : title)
            .setContentText(body)
            .setAutoCancel(true);
        if (m.url != null && !m.risky) {
            b.setContentIntent(viewUrlPendingIntent(TextUtil.combineHash(m.id, 3), ctx, "dragy://open?url=" + Uri.encode(m.url)));
        }
        if (m.risky || hasBlockedExtension(m.paths)) b.setSubText("Check before opening");
        boolean code = "code".equals(m.kind) && m.code != null && Validation.CODE_PATTERN.matcher(m.code).matches();
        PendingIntent copy = code
            ? ClipboardReceiver.buildCopyIntent(ctx, TextUtil.combineHash(m.id, 4), tag, m.id, m.code, true)
            // Only a code's copy carries the arrival tag: copying a code dismisses its arrival.
            : ClipboardReceiver.buildCopyIntent(ctx, TextUtil.combineHash(m.id, 4), "copy-" + m.id, m.id, m.text, false);
        if (copy != null) b.addAction(0, code ? "Copy code" : "Copy", copy);
        try {
            NotificationManagerCompat.from(ctx).notify(tag, ARRIVAL_NOTIFICATION, b.build());
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    private static boolean hasBlockedExtension(List<String> paths) {
        for (String path : paths) {
            int dot = path.lastIndexOf('.');
            if (dot >= 0 && Validation.BLOCKED_EXTENSIONS.contains(path.substring(dot + 1).toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    // ── The transfer ────────────────────────────────────────────────────────

    /**
     * The computer's answer to a sent transfer: 1 received, 2 gone (deleted, or unknown to the
     * server, so its items are sent again), 3 refused, 0 still waiting.
     */
    public static int recipientStateCode(String transferId, String deviceId, JSONObject transfers) {
        JSONObject transfer = transfers.optJSONObject(transferId);
        if (transfer == null) return 2;
        JSONObject recipients = transfer.optJSONObject("recipients");
        String state = recipients == null ? "" : recipients.optString(deviceId, "");
        switch (state) {
            case "done": return 1;
            case "deleted": return 2;
            case "refused": return 3;
            default: return 0;
        }
    }

    /**
     * Sends one batch, encrypted so that only the computer can read it, and returns the transfer's
     * id. A transfer already created (transferId) is resumed: segments the server holds are not
     * sent again.
     *
     * The encryption, with standard JCA only:
     * - K is the batch key: 32 random bytes kept in the saved batch, replaced whenever the batch's
     *   content changes, so a resumed transfer encrypts exactly as before.
     * - Wrapping K for the computer (EphemeralKeyPair): a new P-256 key pair E per transfer;
     *   z = ECDH(E private, computer public key); W = HKDF-SHA256(ikm z, salt = the 32-byte shared
     *   secret, info = "dragy-wrap-v1" || E public || this phone's public key, both as 65-byte
     *   uncompressed points); wrapped = nonce(12 random bytes) || AES-256-GCM(W, nonce, K,
     *   aad = the computer's id in UTF-8). The recipient carries eph = E public and wrapped.
     * - Manifest: the UTF-8 JSON {"v":1,"folder","segmentSize","files":[{"name","size","type",
     *   "mtime","video"}]}, sealed as nonce(12 random bytes) || AES-256-GCM(KM, nonce, json) with
     *   KM = HKDF-SHA256(ikm K, salt 32 zero bytes, info "dragy-manifest-v1").
     * - Data: the files' bytes in manifest order, one stream cut into segments of segmentSize
     *   (4 MiB, the last shorter). Segment i is AES-256-GCM(KS, nonce = 4 zero bytes || i as an
     *   8-byte big-endian number, its plain bytes), ciphertext then 16-byte tag, with
     *   KS = HKDF-SHA256(ikm K, salt 32 zero bytes, info "dragy-segment-v1"). Each K serves one
     *   content only, so a nonce never repeats with other plain bytes.
     */
    public static String uploadBatch(ApiClient api, KeyBundle keys, List<MediaReader> files, String folder,
            byte[] batchKey, String transferId, SyncCondition condition) throws IOException, GeneralSecurityException {
        long plainSize = 0;
        for (MediaReader file : files) plainSize += file.size;
        int segments = (int) Math.max(1, (plainSize + SEGMENT_SIZE - 1) / SEGMENT_SIZE);
        if (transferId == null) {
            JSONArray list = new JSONArray();
            try {
                for (MediaReader file : files) {
                    list.put(new JSONObject().put("name", PathSanitizer.sanitizeFileName(file.displayName))
                        .put("size", file.size).put("type", file.mimeType).put("mtime", file.mtime).put("video", file.isVideo));
                }
                byte[] json = new JSONObject().put("v", 1).put("folder", folder).put("segmentSize", SEGMENT_SIZE)
                    .put("files", list).toString().getBytes(StandardCharsets.UTF_8);
                byte[] manifest = KeyBundle.sealWithRandomNonce(KeyBundle.hkdf(batchKey, null, "dragy-manifest-v1"), json, null);
                EphemeralKeyPair ephemeral = new EphemeralKeyPair(keys, batchKey);
                transferId = (String) call(new CreateTransferCall(api, keys, ephemeral, manifest, plainSize,
                    new ArrayList<>(files), segments), condition);
            } catch (JSONException e) {
                throw new IOException("Couldn’t build the manifest");
            }
            // Saved at once, so a run that stops from here on resumes this transfer.
            condition.batch.transferId = transferId;
            saveBatch(condition.context, condition.batch);
        }
        FileListing held = (FileListing) call(new TransferTask(api, transferId, 0), condition);
        byte[] segmentKey = KeyBundle.hkdf(batchKey, null, "dragy-segment-v1");
        for (int i = 0; i < segments; i++) {
            if (condition.shouldStop()) throw new StoppedException();
            long start = (long) i * SEGMENT_SIZE;
            int length = (int) Math.min(SEGMENT_SIZE, plainSize - start);
            if (!held.entries.contains(i)) {
                byte[] nonce = ByteBuffer.allocate(12).putInt(0).putLong(i).array();
                byte[] sealed = KeyBundle.seal(segmentKey, nonce, readStream(files, start, length), null);
                call(new UploadSegmentCall(api, transferId, i, new Segment(sealed)), condition);
            }
            long sent = start + length;
            condition.uploadedBytes[0] = sent;
            int done = 0;
            long end = 0;
            for (MediaReader file : files) if ((end += file.size) <= sent) done++;
            saveSyncProgress(condition.context, done, condition.batchSize, sent, plainSize);
            condition.workerRef.updateNotification((int) (sent * 100 / Math.max(1, plainSize)), condition.label,
                done + " of " + condition.batchSize + " sent");
        }
        call(new TransferTask(api, transferId, 1), condition);
        return transferId;
    }

    /** length bytes of the files taken as one stream, from start; an item that reads short fails alone. */
    private static byte[] readStream(List<MediaReader> files, long start, int length) throws BatchItemException {
        ByteBuffer out = ByteBuffer.allocate(length);
        long fileStart = 0;
        for (int index = 0; index < files.size() && out.hasRemaining(); index++) {
            MediaReader file = files.get(index);
            long from = start + out.position() - fileStart;
            if (from < file.size) {
                int take = (int) Math.min(out.remaining(), file.size - from);
                try {
                    out.put(file.readChunk(take, from));
                } catch (IOException e) {
                    throw new BatchItemException(index, e);
                }
            }
            fileStart += file.size;
        }
        return out.array();
    }

    /** Runs a call, again after a short wait while its failure is retryable, at most three times. */
    private static Object call(RemoteCall remote, SyncCondition condition) throws IOException {
        for (int attempt = 1; ; attempt++) {
            try {
                return remote.run();
            } catch (ApiException e) {
                if (!e.isRetryable() || attempt >= 3) throw e;
                if (condition.shouldStop()) throw new StoppedException();
                try {
                    Thread.sleep(1000L * attempt);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new StoppedException();
                }
            }
        }
    }
}
