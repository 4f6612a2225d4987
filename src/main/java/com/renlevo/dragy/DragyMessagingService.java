/*
 * Extends the Capacitor push service to handle approval requests that arrive as data-only
 * messages. For those it stores the action token and records the approval in the widget snapshot
 * under WIDGET_LOCK. It then refreshes the widgets and shows the approval notification. Every
 * message, including approvals, is then passed to PushNotificationsPlugin.
 */
package com.renlevo.dragy;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DragyMessagingService extends MessagingService {

    @Override public final void onMessageReceived(RemoteMessage message) {
        try {
            Map<String, String> data = message.getData();
            if ("approval".equals(data.get("type"))) {
                // getNotification builds the notification from a bundle that carries one, so only
                // approvals without a notification payload are handled here.
                if (message.getNotification() == null) {
                    handleApproval(data.get("transferId"), data.get("actionToken"),
                        data.get("title"), data.get("body"));
                }
            }
        } catch (RuntimeException ignored) {
        }
        PushNotificationsPlugin.sendRemoteMessage(message);
    }

    public final void handleApproval(String id, String token, String title, String body) {
        if (!TextUtil.isValidId(id)) return;
        // A token is stored only when it matches TOKEN_PATTERN. Without one, the snapshot and
        // notification still update, but a quick deny later falls back to the open-app prompt.
        if (TextUtil.isValidId(id) && token != null && TextUtil.TOKEN_PATTERN.matcher(token).matches()) {
            synchronized (PhotoSyncUtils.WIDGET_LOCK) {
                LinkedHashMap<String, Object[]> tokens = ShareState.parseTokens(PhotoSyncUtils.getEncryptedWidgetPref(this, "tokens"));
                // Replaces any earlier token for the same id; the timestamp goes in element 1,
                // while deny reads element 0.
                tokens.put(id, new Object[]{ token, System.currentTimeMillis() });
                PhotoSyncUtils.putEncryptedWidgetPref(this, "tokens", ShareState.serializeTokens(tokens));
            }
        }
        // Bound the title and body before they are stored.
        final String from = TextUtil.truncate(title, 80);
        // truncate limits the stored title to 80 and the summary to 160.
        final String summary = TextUtil.truncate(body, 160);
        boolean changed = false;
        synchronized (PhotoSyncUtils.WIDGET_LOCK) {
            ShareState snap = PhotoSyncUtils.loadSnapshot(this);
            if (snap != null) {
                // Add or refresh the approval only while signed in.
                if (snap.signedIn) {
                    Approval approval = new Approval(id, from, summary, System.currentTimeMillis());
                    ArrayList<Approval> list = snap.approvals;
                    // Keeps approvals newest first with one entry per id. A repeated id moves to
                    // the front, and the list is trimmed to 10, so an 11th entry pushes out the
                    // oldest.
                    int idx = snap.indexOfApproval(id);
                    if (idx >= 0) list.remove(idx);
                    list.add(0, approval);
                    while (list.size() > 10) list.remove(list.size() - 1);
                    changed = true;
                }
                // The snapshot is only written when the user is signed in and an approval was
                // added.
                if (changed) PhotoSyncUtils.putEncryptedWidgetPref(this, "snapshot", snap.toJson());
            }
        }
        if (changed) DragyWidgetProvider.updateAllWidgets(this);
        // Runs even when signed out or with no snapshot, and uses the title and body before
        // truncation.
        PhotoSyncUtils.showApprovalNotification(this, id, title, body, false);
    }
}
