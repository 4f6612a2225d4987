/*
 * Answers a transfer approval with "deny" from a notification action, without opening the app.
 * onReceive checks the id, then runs deny on a background thread while goAsync keeps the broadcast
 * open. deny reads the transfer's stored action token under WIDGET_LOCK and POSTs it to the
 * server. The response code then decides the outcome: clear the token and the widget approval, ask
 * the user to open the app, or reshow the approval with a retry message.
 */
package com.renlevo.dragy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public class DragyActionReceiver extends BroadcastReceiver {

    @Override public final void onReceive(Context ctx, Intent intent) {
        if (intent == null || !"com.renlevo.dragy.action.DENY".equals(intent.getAction())) return;
        String id = intent.getStringExtra("transferId");
        if (!TextUtil.isValidId(id)) return;
        final Context appCtx = ctx.getApplicationContext();
        // finish runs in finally, so the pending broadcast is released even if deny throws.
        final PendingResult result = goAsync();
        new Thread(() -> {
            try {
                deny(appCtx, id);
            } finally {
                result.finish();
            }
        }, "dragy-deny").start();
    }

    /**
     * Public and static, so it can be called directly; the id is validated again here.
     */
    public static void deny(Context ctx, String id) {
        // Look up the action token stored for this transfer.
        String token;
        if (!TextUtil.isValidId(id)) token = null;
        else {
            synchronized (PhotoSyncUtils.WIDGET_LOCK) {
                Object[] entry = ShareState.parseTokens(PhotoSyncUtils.getEncryptedWidgetPref(ctx, "tokens")).get(id);
                // Entries are stored as {token, timestamp} by DragyMessagingService, so element 0
                // is the token string.
                token = entry == null ? null : (String) entry[0];
            }
        }
        // Without a token no request is sent; the user is pointed to the app instead.
        if (token == null) {
            PhotoSyncUtils.showOpenAppNotification(ctx, id, "This request can only be answered in the app now.");
            return;
        }
        // Stays -1 when building the request or any I/O fails, which leads to the retry branch
        // below.
        int code = -1;
        HttpURLConnection conn = null;
        try {
            byte[] body = new JSONObject().put("action", "deny").put("token", token).toString().getBytes(StandardCharsets.UTF_8);
            conn = (HttpURLConnection) new URL(PhotoSyncUtils.origin(ctx) + "/api/v1/transfers/" + id + "/action").openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(15_000);
            conn.setUseCaches(false);
            // Redirects are not followed, so a 3xx response falls into the final else branch.
            conn.setInstanceFollowRedirects(false);
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestProperty("content-type", "application/json");
            conn.setRequestProperty("accept", "application/json");
            conn.setRequestProperty("user-agent", "Dragy-Android");
            try (OutputStream os = conn.getOutputStream()) { os.write(body); }
            int responseCode = conn.getResponseCode();
            // Error responses use getErrorStream, which may return null; the null check covers
            // that.
            InputStream stream = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (stream != null) {
                try (InputStream drain = stream) {
                    // Reads and discards the body in 1024-byte chunks, stopping at end of stream
                    // or once 16 << 10 = 16384 bytes have been counted.
                    byte[] b = new byte[1024]; int t = 0, r; while ((r = drain.read(b)) > 0 && (t += r) < (16 << 10)) {}
                } catch (IOException ignored) {}
            }
            // Set only after the exchange completes, so an exception while writing or reading
            // leaves code at -1.
            code = responseCode;
        } catch (IOException ignored) {
        } catch (JSONException ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }

        // A 404 counts as done, because the transfer was already answered; both cases drop the
        // token and the widget entry.
        if ((code >= 200 && code < 300) || code == 404) {
            PhotoSyncUtils.removeWidgetToken(ctx, id);
            boolean touched = false;
            synchronized (PhotoSyncUtils.WIDGET_LOCK) {
                ShareState snap = PhotoSyncUtils.loadSnapshot(ctx);
                if (snap != null) {
                    int idx = snap.indexOfApproval(id);
                    if (idx >= 0) { snap.approvals.remove(idx); touched = true; }
                    // The snapshot is written back only when an approval was actually removed.
                    if (touched) PhotoSyncUtils.putEncryptedWidgetPref(ctx, "snapshot", snap.toJson());
                }
            }
            DragyWidgetProvider.updateAllWidgets(ctx);
            final String title = code == 404 ? "Already answered" : "Denied. The files were refused.";
            // Without notification permission the approval notification is only cancelled;
            // otherwise it is replaced by a silent one that clears after 4 seconds.
            if (!PhotoSyncUtils.canPostNotifications(ctx)) {
                PhotoSyncUtils.cancelApprovalNotification(ctx, id);
            } else {
                NotificationCompat.Builder b = PhotoSyncUtils.newTransferNotificationBuilder(ctx, id);
                b.setContentTitle(title);
                b.setAutoCancel(true);
                b.setSilent(true);
                b.setTimeoutAfter(4000L);
                PhotoSyncUtils.notifyApproval(ctx, id, b);
            }
        } else if (code == 401 || code == 403) {
            PhotoSyncUtils.removeWidgetToken(ctx, id);
            PhotoSyncUtils.showOpenAppNotification(ctx, id, "The quick Deny expired. Open Dragy to answer.");
        } else {
            // Covers -1, redirects, 5xx and other 4xx codes. The token is kept so the deny can be
            // retried, and the stored sender name is reused when present.
            ShareState snap = PhotoSyncUtils.loadSnapshot(ctx);
            String from = "Files waiting for your approval";
            if (snap != null) { int idx = snap.indexOfApproval(id); if (idx >= 0 && !snap.approvals.get(idx).from.isEmpty()) from = snap.approvals.get(idx).from; }
            PhotoSyncUtils.showApprovalNotification(ctx, id, from,
                "Couldn't reach Dragy to deny. Check your connection and try again.", true);
        }
    }
}
