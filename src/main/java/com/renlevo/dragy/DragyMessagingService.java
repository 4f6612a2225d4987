package com.renlevo.dragy;

import android.os.Bundle;

import collection.IndexedMap;
import collection.SimpleIndexedMap;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.capacitorjs.plugins.pushnotifications.a_2;
import com.getcapacitor.d_2;
import messaging.PushMessage;
import payload.NotificationPayload;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class DragyMessagingService extends a_2 {

    /**
     * Approval data messages are recorded here; every message is still passed to the plugin
     * afterwards, even when handling throws a RuntimeException.
     */
    @Override public final void c(PushMessage message) {
        try {
            SimpleIndexedMap data = (IndexedMap) message.getData();
            if ("approval".equals(data.get("type"))) {
                Bundle bundle = message.bundle;
                // A bundle carrying a notification payload gets its notification attached here, so
                // the check below skips it.
                if (message.notification == null && NotificationPayload.isNotification(bundle)) {
                    message.notification = new d_2(new NotificationPayload(bundle));
                }
                // Only approvals without a notification payload are handled here.
                if (message.notification == null) {
                    handleApproval((String) data.get("transferId"), (String) data.get("actionToken"),
                        (String) data.get("title"), (String) data.get("body"));
                }
            }
        } catch (RuntimeException ignored) {
        }
        PushNotificationsPlugin.sendRemoteMessage(message);
    }

    public final void handleApproval(String id, String token, String title, String body) {
        if (!TextUtil.isValidId(id)) return;
        // Only a token matching TOKEN_PATTERN is stored, keyed by id with the current time; an
        // existing entry for id is replaced.
        if (TextUtil.isValidId(id) && token != null && TextUtil.TOKEN_PATTERN.matcher(token).matches()) {
            synchronized (Approvals.WIDGET_LOCK) {
                LinkedHashMap<String, Object[]> tk = Snapshot.parseTokens(Approvals.getEncryptedWidgetPref(this, "tokens"));
                tk.put(id, new Object[]{ token, System.currentTimeMillis() });
                Approvals.putEncryptedWidgetPref(this, "tokens", Snapshot.serializeTokens(tk));
            }
        }
        // Bound the title and body before they are stored.
        final String from = TextUtil.truncate(title, 80);
        final String summary = TextUtil.truncate(body, 160);
        boolean changed = false;
        synchronized (Approvals.WIDGET_LOCK) {
            Snapshot snap = Approvals.loadSnapshot(this);
            if (snap != null) {
                // Add or refresh the approval only while signed in.
                if (snap.signedIn) {
                    // The approval list is kept newest first, with one entry per id and at most 10
                    // entries; the oldest are dropped beyond that.
                    PendingTransfer pt = new PendingTransfer(id, from, summary, System.currentTimeMillis());
                    ArrayList<PendingTransfer> list = snap.approvals;
                    int idx = snap.indexOfApproval(id);
                    if (idx >= 0) list.remove(idx);
                    list.add(0, pt);
                    while (list.size() > 10) list.remove(list.size() - 1);
                    changed = true;
                }
                if (changed) Approvals.putEncryptedWidgetPref(this, "snapshot", snap.toJson());
            }
        }
        if (changed) DragyWidgetProvider.updateAllWidgets(this);
        // Shown even when signed out or without a snapshot, and with the untruncated title and
        // body.
        Approvals.showApprovalNotification(this, id, title, body, false);
    }
}
