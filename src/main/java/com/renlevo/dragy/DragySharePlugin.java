package com.renlevo.dragy;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import compat.ShareIntentCompat;

@CapacitorPlugin(name = "DragyShare")
public class DragySharePlugin extends Plugin {

    // Only the most recently received share is held. A newer one replaces it.
    private final AtomicReference<ShareBatch> pending = new AtomicReference<>();

    /**
     * One thread runs all cache work in submission order, so take, read and release never touch
     * the cache at the same time. It is a daemon thread, so it does not keep the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(new PluginThreadFactory());

    static Thread buildDaemonThread(Runnable target) {
        Thread t = new Thread(target, "DragyShare");
        t.setDaemon(true);
        return t;
    }

    private ContentFileCache cache;

    // When set, the Activity's current intent is not taken as a new share.
    static volatile boolean restored;

    @Override
    public void load() {
        // Cache housekeeping runs off the main thread.
        cache = new ContentFileCache(getContext());
        // No call is attached, so a failure here goes unreported.
        run(null, new ResetTask(cache, 1));
    }

    @Override
    public void handleOnDestroy() {
        pending.set(null);
        // This is queued before shutdown. Shutdown still runs tasks already submitted, so
        // invalidation completes, while later run calls are rejected with "closed".
        run(null, new ResetTask(cache, 0));
        io.shutdown();
    }

    // ── Receiving a share ───────────────────────────────────────────────────

    @Override
    public void handleOnNewIntent(Intent intent) {
        // A RuntimeException while reading the delivery is treated as
        // "no share".
        if (intent == null) return;
        if (restored && intent == getActivity().getIntent()) return;
        String action = intent.getAction();
        boolean single = Intent.ACTION_SEND.equals(action);
        boolean multi = Intent.ACTION_SEND_MULTIPLE.equals(action);
        if (!single && !multi) return;
        // Delivered from the launcher's Recents: not a fresh share.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;

        ShareBatch batch = null;
        try {
            ShareBatch b = new ShareBatch();
            Uri singleUri = null;
            ArrayList<Uri> streams = new ArrayList<>();
            if (single) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    singleUri = ShareIntentCompat.getStream(intent);
                } else {
                    // A stream extra that is not a Uri is ignored.
                    Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    singleUri = Uri.class.isInstance(extra) ? (Uri) extra : null;
                }
                if (singleUri != null) streams.add(singleUri);
            } else {
                ArrayList<Uri> all = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                    ? ShareIntentCompat.getStreams(intent)
                    : intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (all != null) for (Uri u : all) if (u != null) streams.add(u);
            }

            // Attached files can live in the stream field, the clip, or both.
            CharSequence clipText = null;
            ClipData clip = intent.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    ClipData.Item item = clip.getItemAt(i);
                    if (item == null) continue;
                    Uri contentUri = item.getUri();
                    // Stream URIs come first. Clip URIs are appended only if not already present,
                    // so a file listed in both places counts once.
                    if (contentUri != null && !streams.contains(contentUri)) streams.add(contentUri);
                    // Only the first clip item that has text is kept.
                    if (clipText == null && item.getText() != null) clipText = item.getText();
                }
            }

            // Keep at most 100 files; the rest are only counted.
            for (Uri u : streams) {
                // Duplicates are removed before the cap: 130 distinct URIs keep 100 and count 30
                // in b.over.
                if (b.files.size() < 100) b.files.add(u);
                else b.over++;
            }

            CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (text == null && multi) {
                ArrayList<CharSequence> chunks = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT);
                if (chunks != null) {
                    // Chunks are appended, newline-separated, until the
                    // joined text passes the length limit.
                    StringBuilder joined = new StringBuilder();
                    for (CharSequence chunk : chunks) {
                        // The limit is checked before appending, so one chunk can carry joined
                        // past 1,000,000 characters. The truncation below bounds the final text.
                        if (chunk != null && joined.length() <= 1000000) {
                            if (joined.length() > 0) joined.append('\n');
                            joined.append(chunk);
                        }
                    }
                    text = joined;
                }
            }
            // Clip text fills the body only when share text is absent.
            if (text == null) text = clipText;
            b.text = FileNameUtils.truncateAtCodePoint(text, 1000000);
            b.subject = FileNameUtils.truncateAtCodePoint(intent.getStringExtra(Intent.EXTRA_SUBJECT), 300);
            b.mimeType = intent.getType();

            // A delivery with neither files nor non-blank text is not a share.
            boolean hasText = (b.text != null && !b.text.trim().isEmpty())
                || (b.subject != null && !b.subject.trim().isEmpty());
            if (!b.files.isEmpty() || hasText) batch = b;
        } catch (RuntimeException ignored) {
        }

        // An empty or failed delivery leaves the previously pending share in place.
        if (batch == null) return;
        pending.set(batch);

        // The event carries no data, so the page must call take to get the batch. Retaining the
        // event lets it reach a listener that registers later.
        notifyListeners("share", new JSObject(), true);
    }

    // ── Taking the batch ────────────────────────────────────────────────────

    /**
     * Hands over the shared items and atomically clears the pending slot, so
     * a second call returns empty. Cache preparation runs off the UI thread.
     */
    @PluginMethod
    public void take(PluginCall call) {
        run(call, () -> {
            // Taking and clearing in one step means two take calls can never both receive the same
            // batch.
            ShareBatch batch = pending.getAndSet(null);
            JSObject ret = new JSObject();
            if (batch == null) { call.resolve(ret); return; }

            // Random URL-safe session id.
            byte[] idBytes = new byte[12];
            cache.random.nextBytes(idBytes);
            // 12 random bytes encode to exactly 16 Base64 characters with no padding. That is well
            // within the 64-character id limit of read and release.
            ShareSession session = new ShareSession(
                Base64.encodeToString(idBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
            for (int i = 0; i < batch.files.size(); i++) {
                Uri source = batch.files.get(i);
                try {
                    // The declared MIME type is used only when the share had
                    // exactly one file.
                    String declared = batch.files.size() == 1 ? batch.mimeType : null;
                    // i is the file's position in the batch. The "index" returned below is its
                    // position among readable items, which is lower when an earlier file failed.
                    SharedFileEntry entry = cache.prepareSharedFile(session, source, declared, i);
                    // A null entry is counted as refused, an exception as skipped.
                    if (entry == null) session.refused++;
                    else session.items.add(entry);
                } catch (IOException | RuntimeException e) {
                    session.skipped++;
                }
            }

            // Only sessions with readable items are kept.
            if (!session.items.isEmpty()) {
                // The new session is added before trimming, so it counts toward the eight.
                cache.sessions.put(session.key, session);
                // At most eight sessions; the oldest are deleted first.
                Iterator<Map.Entry<String, ShareSession>> old =
                    cache.sessions.entrySet().iterator();
                while (cache.sessions.size() > 8 && old.hasNext()) {
                    ShareSession removed = old.next().getValue();
                    old.remove();
                    cache.deleteSession(removed);
                }
            }

            JSArray items = new JSArray();
            for (int i = 0; i < session.items.size(); i++) {
                SharedFileEntry item = session.items.get(i);
                JSObject o = new JSObject();
                o.put("index", i);
                o.put("name", item.name);
                o.put("size", item.length);
                o.put("type", item.mimeType);
                o.put("mtime", item.lastModified);
                items.put(o);
            }

            // The id is meaningful only with at least one readable item.
            if (!session.items.isEmpty()) ret.put("id", session.key);
            ret.put("items", items);
            ret.put("skipped", session.skipped);
            ret.put("refused", session.refused);
            ret.put("over", batch.over);
            if (batch.text != null) ret.put("text", batch.text);
            if (batch.subject != null) ret.put("subject", batch.subject);
            call.resolve(ret);
        });
    }

    // ── Reading files ────────────────────────────────────────────────────────

    @PluginMethod
    public void read(PluginCall call) {
        String id = call.getString("id", null);
        // A missing, fractional, negative or non-numeric field comes back as -1 and fails the
        // check below.
        long index = whole(call, "index");
        long offset = whole(call, "offset");
        long length = whole(call, "length");
        // The request is validated before anything is queued.
        if (id == null || id.length() > 64
                || index < 0 || index >= 100
                || offset < 0 || length < 0 || length > 1048576) {
            call.reject("invalid read");
            return;
        }
        run(call, () -> {
            try {
                // The int casts are exact because index is below 100 and length is at most
                // 1,048,576. offset stays a long.
                byte[] bytes = cache.readRange((int) index, (int) length, offset, id);
                JSObject ret = new JSObject();
                ret.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                call.resolve(ret);
            } catch (IOException e) {
                // Deliberately coarse: the detailed exception is not passed on.
                call.reject("unreadable");
            }
        });
    }

    @PluginMethod
    public void release(PluginCall call) {
        String id = call.getString("id", null);
        if (id == null || id.length() > 64) {
            call.reject("invalid id");
            return;
        }
        // A stale or missing session is not an error.
        run(call, () -> {
            ShareSession session = cache.sessions.remove(id);
            if (session != null) cache.deleteSession(session);
            call.resolve();
        });
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** Runs work on the IO thread, rejecting the call once the executor is shut down. */
    private void run(PluginCall call, Runnable work) {
        try {
            io.execute(() -> guardedRun(work, call));
        } catch (RejectedExecutionException e) {
            if (call != null) call.reject("closed");
        }
    }

    private static void guardedRun(Runnable work, PluginCall call) {
        try {
            work.run();
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught. Work queued without a call fails silently.
            if (call != null) call.reject("failed");
        }
    }

    /** Reads a non-negative whole number up to 2^53 - 1. -1 on anything else. */
    private static long whole(PluginCall call, String key) {
        Object raw = call.getData().opt(key);
        if (!(raw instanceof Number)) return -1;
        double v = ((Number) raw).doubleValue();
        // 9.007199254740991E15 is 2^53 - 1, the largest integer a double holds exactly. For
        // example, 3.5 and 1e16 both return -1, while 42.0 returns 42.
        if (Double.isNaN(v) || v < 0 || v > 9.007199254740991E15 || v != Math.floor(v)) return -1;
        return (long) v;
    }
}
