/*
 * Turns a notification's copy action into a clipboard write. buildCopyIntent packs the text, a
 * sensitivity flag and a notification tag into an immutable broadcast PendingIntent. onReceive
 * checks the action and the text, copies the text, and gives feedback. It then cancels the arrival
 * notification named by the tag.
 */
package com.renlevo.dragy;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

public class ClipboardReceiver extends BroadcastReceiver {

    /**
     * Returns null for null or empty text, so callers must be ready to offer no copy action.
     */
    public static PendingIntent buildCopyIntent(Context ctx, int requestCode, String tag, String arrivalId, String text, boolean sensitive) {
        if (text == null || text.isEmpty()) return null;
        // The data URI keeps intents with a different tag or arrivalId distinct, because
        // extras are ignored when PendingIntents are matched; without it FLAG_UPDATE_CURRENT would
        // overwrite another copy action's text that shares requestCode.
        Intent intent = new Intent(ctx, ClipboardReceiver.class)
            .setAction("com.renlevo.dragy.action.COPY")
            .setPackage(ctx.getPackageName())
            .setData(Uri.fromParts("dragy-copy", tag, arrivalId))
            .putExtra("text", text)
            .putExtra("sensitive", sensitive)
            .putExtra("tag", tag);
        // FLAG_IMMUTABLE stops holders of the PendingIntent from changing its extras.
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent.
        return PendingIntent.getBroadcast(ctx, requestCode, intent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override public final void onReceive(Context ctx, Intent intent) {
        if (intent == null || !"com.renlevo.dragy.action.COPY".equals(intent.getAction())) return;
        String text;
        // Reading extras can throw when the bundle cannot be unparcelled; the broadcast is then
        // ignored.
        try { text = intent.getStringExtra("text"); } catch (RuntimeException e) { return; }
        // Text longer than 32768 characters is refused rather than copied.
        if (text == null || text.isEmpty() || text.length() > 32768) return;
        boolean sensitive = intent.getBooleanExtra("sensitive", false);
        ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        ClipData clip = ClipData.newPlainText(sensitive ? "Code" : "Dragy", text);
        if (Build.VERSION.SDK_INT >= 33) {
            PersistableBundle extras = new PersistableBundle();
            extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
            clip.getDescription().setExtras(extras);
        }
        try { cm.setPrimaryClip(clip); } catch (RuntimeException e) { return; }
        // On API 33 and above the system shows its own copy confirmation, so the toast is limited
        // to older versions.
        if (Build.VERSION.SDK_INT < 33) {
            Toast.makeText(ctx.getApplicationContext(), sensitive ? "Code copied" : "Copied", Toast.LENGTH_SHORT).show();
        }
        // Dismiss the arrival notification once its code is copied.
        String tag = intent.getStringExtra("tag");
        // Only tags starting with "arrival-" are cancelled, paired with the ARRIVAL_NOTIFICATION
        // id.
        if (tag != null && tag.startsWith("arrival-")) {
            NotificationManagerCompat.from(ctx).cancel(tag, PhotoSyncUtils.ARRIVAL_NOTIFICATION);
        }
    }
}
