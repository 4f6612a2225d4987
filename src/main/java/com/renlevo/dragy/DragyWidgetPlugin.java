/*
 * Handles widget calls from the web layer: it stores the widget snapshot (sign-in state, pending
 * approvals, recent transfers), merges per-transfer tokens, cancels approval notifications and
 * posts arrival notifications. Each snapshot or token write to the encrypted widget preferences
 * happens inside PhotoSyncUtils.WIDGET_LOCK, so update's snapshot rewrite and token
 * read-modify-write cannot interleave with cancelNotification's load, edit and store. After a
 * change is stored, DragyWidgetProvider.updateAllWidgets redraws every placed widget from the
 * stored snapshot. The store therefore has to be written before that refresh.
 */
package com.renlevo.dragy;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

import androidx.core.app.NotificationManagerCompat;

@CapacitorPlugin(name = "DragyWidget")
public class DragyWidgetPlugin extends Plugin {
    /**
     * Stores a new widget snapshot and refreshes the widgets.
     */
    @PluginMethod
    public void update(PluginCall call) {
        // Bound the payload size.
        String json = call.getString("data", null);
        // The limit counts UTF-16 chars, so a 65536-char string passes and a 65537-char one is
        // rejected.
        if (json == null || json.length() > 65536) {
            call.reject("invalid snapshot");
            return;
        }
        ShareState state;
        try {
            // Only IllegalArgumentException from parsing becomes a rejection here; other runtime
            // exceptions are not caught in this method.
            state = ShareState.fromJson(json);
        } catch (IllegalArgumentException e) {
            call.reject("invalid snapshot");
            return;
        }
        if (!state.signedIn) {
            // Signed out: drop the stored widget state and approval
            // notifications, and store an empty signed-out snapshot.
            PhotoSyncUtils.clearWidgetStore(getContext());
            PhotoSyncUtils.cancelApprovalNotifications(getContext());
            // Everything else the incoming snapshot held is discarded; only the signed-out flag
            // and the current time are set on the replacement.
            state = new ShareState();
            state.signedIn = false;
            state.updatedAt = System.currentTimeMillis();
        }
        Context ctx = getContext();
        // Serialize writes, including the token-store read-modify-write.
        synchronized (PhotoSyncUtils.WIDGET_LOCK) {
            // The whole snapshot is rewritten on each update, replacing the previous one.
            PhotoSyncUtils.putEncryptedWidgetPref(ctx, "snapshot", state.toJson());
            // New tokens are merged into the stored ones with the time they were stored.
            if (!state.tokens.isEmpty()) {
                LinkedHashMap<String, Object[]> store =
                    ShareState.parseTokens(PhotoSyncUtils.getEncryptedWidgetPref(ctx, "tokens"));
                long now = System.currentTimeMillis();
                for (Map.Entry<String, String> entry : state.tokens.entrySet()) {
                    // Each stored value is {token, storedAt}; an existing key has its pair
                    // replaced but keeps its insertion position. Example: store {a:[x,100]} merged
                    // at now=200 with {a:y, b:z} gives {a:[y,200], b:[z,200]}.
                    store.put(entry.getKey(), new Object[]{entry.getValue(), now});
                }
                PhotoSyncUtils.putEncryptedWidgetPref(ctx, "tokens", ShareState.serializeTokens(store));
            }
        }
        // The refresh runs after the lock is released, and the redraw reloads the snapshot that
        // was just written.
        DragyWidgetProvider.updateAllWidgets(getContext());
        call.resolve();
    }

    /**
     * Cancels a transfer's approval notification, removes its widget token
     * and drops it from the stored snapshot.
     */
    @PluginMethod
    public void cancelNotification(PluginCall call) {
        String transferId = call.getString("transferId", null);
        if (!TextUtil.isValidId(transferId)) {
            call.reject("invalid transferId");
            return;
        }
        PhotoSyncUtils.cancelApprovalNotification(getContext(), transferId);
        PhotoSyncUtils.removeWidgetToken(getContext(), transferId);
        Context ctx = getContext();
        boolean changed;
        synchronized (PhotoSyncUtils.WIDGET_LOCK) {
            ShareState state = PhotoSyncUtils.loadSnapshot(ctx);
            // Stays false when no snapshot is stored or the transfer has no approval in it; then
            // nothing is written and widgets are not redrawn.
            changed = state != null && removeApproval(transferId, state);
            if (changed) PhotoSyncUtils.putEncryptedWidgetPref(ctx, "snapshot", state.toJson());
        }
        if (changed) DragyWidgetProvider.updateAllWidgets(getContext());
        call.resolve();
    }

    /** Remove the stored widget snapshot and any pending approval notifications. */
    @PluginMethod
    public void clear(PluginCall call) {
        PhotoSyncUtils.clearWidgetStore(getContext());
        PhotoSyncUtils.cancelApprovalNotifications(getContext());
        DragyWidgetProvider.updateAllWidgets(getContext());
        call.resolve();
    }

    private static boolean removeApproval(String transferId, ShareState state) {
        int index = state.indexOfApproval(transferId);
        if (index < 0) return false;
        // Only the entry at the index returned by indexOfApproval is removed.
        state.approvals.remove(index);
        return true;
    }

    /**
     * Posts a notification for a received transfer and, once shown, cancels
     * the "inbox-" notification tagged with the same server id.
     */
    @PluginMethod
    public void notifyArrival(PluginCall call) {
        ReceivedMessage message = new ReceivedMessage();
        message.paths = new ArrayList<>();
        message.id = call.getString("id", null);
        message.kind = call.getString("kind", null);
        // The id and kind are checked before any other field is read, so an invalid arrival is
        // rejected without touching the rest.
        if (message.id == null || !Validation.ID_PATTERN.matcher(message.id).matches()
                || !Validation.isKnownKind(message.kind)) {
            call.reject("invalid arrival");
            return;
        }
        message.title = call.getString("title", "");
        message.body = call.getString("body", "");
        message.text = call.getString("text", null);
        message.url = call.getString("url", null);
        message.code = call.getString("code", null);
        // Boolean.TRUE.equals turns a null or missing value into false.
        message.risky = Boolean.TRUE.equals(call.getBoolean("risky", Boolean.FALSE));
        JSONArray paths = call.getArray("paths");
        if (paths != null) {
            // Indices are capped at 50, not accepted paths, so 60 entries yield at most 50 paths,
            // and fewer if optString returns null for some.
            for (int i = 0; i < paths.length() && i < 50; i++) {
                String path = paths.optString(i, null);
                if (path != null) message.paths.add(path);
            }
        }
        boolean shown = false;
        try {
            shown = PhotoSyncUtils.showReceivedNotification(getContext(), message);
            if (shown) {
                String serverId = call.getString("serverId", null);
                // The duplicate tag is built only from an id that passes isValidId; otherwise no
                // notification is cancelled.
                String duplicateTag = TextUtil.isValidId(serverId) ? "inbox-" + serverId : null;
                if (duplicateTag != null) {
                    NotificationManagerCompat.from(getContext())
                        .cancel(duplicateTag, 0);
                }
            }
        } catch (RuntimeException ignored) {
            // A failure is reported through the result.
        }
        // If showing throws, shown stays false; if the cancel throws after showing, shown is still
        // reported true.
        JSObject ret = new JSObject();
        ret.put("shown", shown);
        call.resolve(ret);
    }
}
