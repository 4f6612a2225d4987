/*
 * Robolectric tests of the home-screen widget and of the notifications. These are driven by page
 * calls (DragyWidget.update, clear, cancelNotification, notifyArrival), by FCM approval pushes
 * into DragyMessagingService, and by taps on widget views and notification actions. The helpers
 * place widgets at set heights, read back what each widget draws as one line of text, and wait for
 * receivers that go async, so each test checks calls going in against drawn text and posted
 * notifications coming out. Two tests run a local ServerProcess so that Deny reaches a real
 * server, and ShareState parsing and its token store are tested directly.
 */
package com.renlevo.dragy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.renlevo.dragy.DragyWidgetProvider.*;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import phone.Page;
import phone.ServerProcess;

/** The widget snapshot, the home-screen widget, arrival and approval notifications, Copy and Deny. */
@RunWith(RobolectricTestRunner.class)
public class DragyWidgetTest {
    /**
     * Long enough to pass the token checks; the tests use "too-short", "x" and a token with a
     * space as the ones to be refused.
     */
    static final String TOKEN = "action-token-0123456789";
    static Application ctx;

    /**
     * Ids run from "transfer-id-10000" upward; id(3), for example, is "transfer-id-10003".
     */
    static String id(int i) { return "transfer-id-" + (10000 + i); }

    /**
     * Builds a signed-in version-1 snapshot. Approval i carries from "From i", summary "i files"
     * and token TOKEN + i, and each recent row is incoming, with dir "in".
     */
    static JSONObject snap(int approvals, int recent) throws Exception {
        JSONArray a = new JSONArray(), r = new JSONArray();
        for (int i = 0; i < approvals; i++) {
            a.put(new JSONObject().put("id", id(i)).put("from", "From " + i).put("summary", i + " files").put("token", TOKEN + i));
        }
        for (int i = 0; i < recent; i++) r.put(new JSONObject().put("dir", "in").put("title", "Title " + i).put("peer", "Peer " + i));
        return new JSONObject().put("v", 1).put("signedIn", true).put("approvals", a).put("recent", r);
    }

    static Page start() {
        Page app = Page.start(null);
        ctx = (Application) Page.context();
        // Granted so that posting notifications is allowed on API levels that require the
        // permission.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    static JSONObject update(Page app, Object snapshot) throws Exception {
        // The snapshot goes in as a string under data, so malformed or oversized text reaches the
        // plugin's own checks.
        return app.call("DragyWidget.update", new JSONObject().put("data", snapshot.toString()).toString());
    }

    /** A widget placed on the home screen, then resized to heightDp (0: no size reported) as the launcher does. */
    static int widget(int heightDp) {
        // Each call places a new widget, so one test can compare several heights against the same
        // snapshot.
        int id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(DragyWidgetProvider.class, R.layout.widget_dragy);
        Bundle options = new Bundle();
        if (heightDp > 0) options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, options);
        // The provider receives the new options through the options-changed broadcast, which is
        // delivered once the main looper idles.
        ctx.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, null, ctx, DragyWidgetProvider.class)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    static View view(int widget, int id) { return shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(widget).findViewById(id); }

    static String text(int widget, int id) {
        View v = view(widget, id);
        // A leading space on each visible text lets the pieces be joined and the result trimmed;
        // hidden views add nothing.
        return v.getVisibility() == View.VISIBLE ? " " + ((TextView) v).getText() : "";
    }

    /** What the widget shows: its message, then each visible approval and recent row. */
    static String drawn(int widget) {
        String s = text(widget, R.id.widget_message);
        // Rows 0 to 2 are the approval rows and rows 3 to 5 the recent rows. ids[0] is the row
        // itself, and the rest are its texts.
        for (int i = 0; i < 6; i++) {
            int[] ids = i < 3 ? new int[]{apprRowIds[i], apprFromIds[i], apprSumIds[i]}
                : new int[]{recRowIds[i - 3], recDirIds[i - 3], recTitleIds[i - 3], recStatusIds[i - 3]};
            if (view(widget, ids[0]).getVisibility() != View.VISIBLE) continue;
            // " |" marks the start of each shown row, so row counts can be read off the string.
            s += " |";
            for (int j = 1; j < ids.length; j++) s += text(widget, ids[j]);
        }
        return s.trim();
    }

    /** The push service receiving an FCM data message of type approval. */
    static void push(String id, String token, String title) {
        // Builds a data-only message, as FCM delivers one, and hands it straight to the service.
        Robolectric.setupService(DragyMessagingService.class).onMessageReceived(new RemoteMessage.Builder("x@fcm.googleapis.com")
            .addData("type", "approval").addData("transferId", id).addData("actionToken", token)
            .addData("title", title).addData("body", "1 file").build());
    }

    static Notification posted(String tag, int id) {
        // Notifications are looked up by tag and id. The tests use 7 for approval-<id> and 8 for
        // arrival-<id>.
        return shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(tag, id);
    }

    static String title(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)); }

    static String textOf(Notification n) { return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)); }

    /** A tap: the click or intent is delivered, and a receiver that went async is waited for. */
    static void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Receivers that called goAsync finish on another thread, for example a Deny that calls
        // the server. Waiting up to 40 seconds on their pending result keeps the asserts after
        // that work.
        for (ShadowApplication.Wrapper w : shadowOf(ctx).getRegisteredReceivers()) {
            if (shadowOf(w.broadcastReceiver).wentAsync()) {
                ((ShadowBroadcastPendingResult) Shadow.extract(shadowOf(w.broadcastReceiver).getOriginalPendingResult()))
                    .getFuture().get(40, TimeUnit.SECONDS);
            }
        }
    }

    static void tap(PendingIntent intent) throws Exception {
        intent.send();
        settle();
    }

    static void tap(int widget, int id) throws Exception {
        view(widget, id).performClick();
        settle();
    }

    static String started() {
        Intent intent = shadowOf(ctx).getNextStartedActivity();
        // Every activity a tap starts must be MainActivity; only the action and the data differ.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getAction() + " " + intent.getData();
    }

    /**
     * String.valueOf turns a missing pref into "null", which one test expects after sign-out.
     */
    static String tokens() { return String.valueOf(PhotoSyncUtils.getEncryptedWidgetPref(ctx, "tokens")); }

    @Test
    public void updateStoresTheSnapshotEncryptedAndCancelAndClearUndoIt() throws Exception {
        Page app = start();
        int small = widget(100), tall = widget(400);
        // update answers null on success. The 100 dp widget fits one approval, while the 400 dp
        // one shows both approvals and the recent row.
        assertNull(update(app, snap(2, 1)));
        assertEquals("| From 0 0 files", drawn(small));
        assertEquals("| From 0 0 files | From 1 1 files | ↓ Title 0 From Peer 0", drawn(tall));
        // Neither names nor tokens may appear in the plain prefs file. The AndroidKeyStore alias
        // must exist alongside it.
        String raw = ctx.getSharedPreferences("dragy_widget", 0).getAll().toString();
        assertFalse(raw, raw.contains("From 0") || raw.contains(TOKEN));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertTrue(keys.containsAlias("dragy_widget_key"));
        // A later snapshot's tokens join the stored ones.
        update(app, snap(0, 0).put("approvals", new JSONArray().put(new JSONObject().put("id", id(5)).put("token", TOKEN + 5))));
        // Tokens are merged across updates: token 0 from the first snapshot and token 5 from this
        // one.
        assertTrue(tokens(), tokens().contains(TOKEN + "0") && tokens().contains(TOKEN + "5"));
        // Only version 1 is accepted, and a 65530-character pad pushes the snapshot past its size
        // limit.
        assertEquals("invalid snapshot", update(app, "{\"v\":2}").get("error"));
        assertEquals("invalid snapshot", update(app, snap(0, 0).put("pad", new String(new char[65530]))).get("error"));

        update(app, snap(2, 0));
        // The pushes carry the body "1 file", which replaces the snapshot's "1 files" summary, as
        // the redraw below shows.
        push(id(0), TOKEN + 0, "From 0");
        push(id(1), TOKEN + 1, "From 1");
        // A transferId that does not have the id form is rejected.
        assertEquals("invalid transferId", app.call("DragyWidget.cancelNotification", "{\"transferId\":\"x\"}").get("error"));
        // One cancel call removes the notification, the stored token and the widget row.
        app.call("DragyWidget.cancelNotification", "{\"transferId\":\"" + id(0) + "\"}");
        assertNull(posted("approval-" + id(0), 7));
        assertFalse(tokens().contains(TOKEN + "0"));
        assertEquals("| From 1 1 file", drawn(tall));

        // Signing out clears the rows, the remaining approval notification and the whole token
        // store.
        update(app, snap(1, 1).put("signedIn", false));
        assertEquals("Sign in to Dragy to see files waiting for you and your recent transfers.", drawn(tall));
        assertNull(posted("approval-" + id(1), 7));
        assertEquals("null", tokens());

        update(app, snap(1, 0));
        push(id(0), TOKEN, "From 0");
        // clear resets the widget to the signed-out message, cancels the approval notification and
        // deletes the snapshot.
        app.call("DragyWidget.clear", "{}");
        assertEquals("Sign in to Dragy to see files waiting for you and your recent transfers.", drawn(small));
        assertNull(posted("approval-" + id(0), 7));
        assertNull(PhotoSyncUtils.loadSnapshot(ctx));
    }

    @Test
    public void widgetShowsApprovalsThenRecentAndItsTapsGoWhereTheProviderSends() throws Exception {
        Page app = start();
        // Height 0 means no size is reported.
        int w = widget(0);
        assertEquals("Sign in to Dragy to see files waiting for you and your recent transfers.", drawn(w));
        update(app, snap(0, 0));
        assertEquals("Nothing waiting. Tap Send to drop files on another device.", drawn(w));
        update(app, snap(0, 0).put("paused", true));
        assertEquals("Dragy is paused. Open the app to resume transfers.", drawn(w));
        // An approval with only an id, and recent rows with missing fields, fall back to default
        // texts. A row without dir "in" shows ↑ and "Sent files".
        update(app, snap(0, 0).put("approvals", new JSONArray().put(new JSONObject().put("id", id(0))))
            .put("recent", new JSONArray().put(new JSONObject().put("state", "failed")).put(new JSONObject())));
        assertEquals("| Files waiting for approval | ↑ Sent files failed", drawn(w));

        // Send, Approve and the two rows all open MainActivity: Send and Approve with a view link,
        // the rows with a plain launch.
        tap(w, R.id.widget_send);
        assertEquals("android.intent.action.VIEW dragy://send", started());
        tap(w, apprOkIds[0]);
        assertEquals("android.intent.action.VIEW dragy://t/" + id(0) + "/approve", started());
        tap(w, apprRowIds[0]);
        assertEquals("android.intent.action.MAIN null", started());
        tap(w, recRowIds[0]);
        assertEquals("android.intent.action.MAIN null", started());
        // No token came with this approval: DragyActionReceiver asks for the app.
        tap(w, apprDenyIds[0]);
        // The answer replaces the text of the same approval notification rather than posting a new
        // one.
        assertEquals("This request can only be answered in the app now.", textOf(posted("approval-" + id(0), 7)));
    }

    @Test
    public void notifyArrivalPostsEachKindWithItsCopyActionAndCancelsTheInboxDuplicate() throws Exception {
        Page app = start();
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        // A stale notification under tag inbox-<id>, id 0, for the same server id.
        manager.notify("inbox-" + id(0), 0, new Notification.Builder(ctx, "x").setSmallIcon(R.drawable.ic_stat_notify).build());
        JSONObject shown = app.call("DragyWidget.notifyArrival", new JSONObject().put("id", "a1").put("kind", "text")
            .put("title", "Ann").put("body", "A note").put("text", "hello").put("serverId", id(0)).toString());
        assertTrue(shown.getBoolean("shown"));
        Notification n = posted("arrival-a1", 8);
        assertEquals("Ann A note Copy", title(n) + " " + textOf(n) + " " + n.actions[0].title);
        // An arrival whose serverId matches cancels that inbox notification.
        assertNull(posted("inbox-" + id(0), 0));

        // Each row gives the kind, its extra fields, and the expected "title text subtext action".
        // Files show "DCIM/../photo.jpg" as "DCIM/photo.jpg", with the subtext "Check before
        // opening" and no action; request has no action either.
        String[][] kinds = {{"files", "{\"paths\":[\"DCIM/../photo.jpg\",\"setup.exe\"]}", "Dragy DCIM/photo.jpg, setup.exe Check before opening -"},
            {"link", "{\"title\":\"Link\",\"url\":\"https://x.example/a\",\"text\":\"https://x.example/a\"}", "Link  null Copy"},
            {"code", "{\"code\":\"AB12CD\"}", "Dragy  null Copy code"}, {"request", "{\"body\":\"May I?\"}", "Dragy May I? null -"}};
        for (String[] kind : kinds) {
            app.call("DragyWidget.notifyArrival", new JSONObject(kind[1]).put("id", kind[0]).put("kind", kind[0]).toString());
            n = posted("arrival-" + kind[0], 8);
            assertEquals(kind[2], title(n) + " " + textOf(n) + " " + n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT)
                + " " + (n.actions == null ? "-" : n.actions[0].title));
        }
        // Tapping a link's notification opens an app link that carries the URL, percent-encoded,
        // as a query parameter.
        assertEquals("dragy://open?url=https%3A%2F%2Fx.example%2Fa", shadowOf(posted("arrival-link", 8).contentIntent).getSavedIntent().getDataString());
        // An id with a space and a kind with the wrong case are both rejected.
        for (String bad : new String[]{"{\"id\":\"a b\",\"kind\":\"text\"}", "{\"id\":\"a2\",\"kind\":\"Text\"}"}) {
            assertEquals("invalid arrival", app.call("DragyWidget.notifyArrival", bad).get("error"));
        }
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndACodesArrivalGoesAway() throws Exception {
        Page app = start();
        app.call("DragyWidget.notifyArrival", "{\"id\":\"c1\",\"kind\":\"code\",\"code\":\"AB12CD\"}");
        // Copy on a code puts it on the clipboard and removes the notification; Copy on text keeps
        // the notification.
        tap(posted("arrival-c1", 8).actions[0].actionIntent);
        ClipboardManager clipboard = ctx.getSystemService(ClipboardManager.class);
        assertEquals("AB12CD", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(posted("arrival-c1", 8));
        app.call("DragyWidget.notifyArrival", "{\"id\":\"t1\",\"kind\":\"text\",\"text\":\"some words\"}");
        tap(posted("arrival-t1", 8).actions[0].actionIntent);
        assertEquals("some words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(posted("arrival-t1", 8));
    }

    @Test
    public void anApprovalPushIsStoredDrawnShownAndHandedToThePage() throws Exception {
        Page app = start();
        int w = widget(400);
        // Ten approvals are stored, and the push adds one at the front. The oldest, id(9), falls
        // off and id(8) becomes last.
        update(app, snap(10, 0));
        push("pushed-approval-01", TOKEN, "Bob");
        // Newest first: the pushed approval takes the first row.
        assertEquals("| Bob 1 file | From 0 0 files | From 1 1 files", drawn(w));
        ShareState stored = PhotoSyncUtils.loadSnapshot(ctx);
        assertEquals(10, stored.approvals.size());
        assertEquals(id(8), stored.approvals.get(9).approvalId);
        // Tokens are kept as JSON keyed by transfer id, with the token under "t".
        assertTrue(tokens().contains("\"pushed-approval-01\":{\"t\":\"" + TOKEN));
        Notification n = posted("approval-pushed-approval-01", 7);
        // The actions are Deny then Approve, and Approve opens the approve link.
        assertEquals("Bob 1 file Deny Approve", title(n) + " " + textOf(n) + " " + n.actions[0].title + " " + n.actions[1].title);
        tap(n.actions[1].actionIntent);
        assertEquals("android.intent.action.VIEW dragy://t/pushed-approval-01/approve", started());
        // Adding the listener returns the push the app has already received.
        JSONObject event = app.call("PushNotifications.addListener", "{\"eventName\":\"pushNotificationReceived\"}");
        assertEquals("pushed-approval-01", event.getJSONObject("data").getString("transferId"));

        // Signed out: the notification still shows, the snapshot takes nothing.
        update(app, snap(0, 0).put("signedIn", false));
        push(id(3), TOKEN, "Dan");
        assertEquals("Dan", title(posted("approval-" + id(3), 7)));
        assertTrue(PhotoSyncUtils.loadSnapshot(ctx).approvals.isEmpty());
    }

    @Test
    public void denyFromTheWidgetAndTheNotificationRefusesTheTransferOnTheServer() throws Exception {
        try (ServerProcess server = new ServerProcess("server-token-0123456789")) {
            Page app = start();
            // Points the sync client at the local server, so Deny calls go there.
            app.call("DragyPhotoSync.configure", new JSONObject().put("origin", server.origin).toString());
            int w = widget(400);
            update(app, snap(0, 0));
            // The server creates two approvals, each with its own action token.
            JSONObject first = server.admin("POST", "/admin/approvals", "{\"from\":\"Eve\",\"summary\":\"2 files\"}");
            JSONObject second = server.admin("POST", "/admin/approvals", "{\"from\":\"Fay\",\"summary\":\"1 file\"}");
            push(first.getString("id"), first.getString("actionToken"), "Eve");
            push(second.getString("id"), second.getString("actionToken"), "Fay");

            // The later push is drawn first, so the Deny in the second row refuses the first
            // transfer.
            tap(w, apprDenyIds[1]);
            assertTrue(server.admin("GET", "/admin/transfers/" + first.getString("id"), null).getBoolean("denied"));
            // A successful Deny rewrites the approval notification's title and removes its widget
            // row.
            assertEquals("Denied. The files were refused.", title(posted("approval-" + first.getString("id"), 7)));
            assertEquals("| Fay 1 file", drawn(w));

            // The notification's first action, Deny, does the same for the other transfer.
            tap(posted("approval-" + second.getString("id"), 7).actions[0].actionIntent);
            assertTrue(server.admin("GET", "/admin/transfers/" + second.getString("id"), null).getBoolean("denied"));
            assertEquals("Denied. The files were refused.", title(posted("approval-" + second.getString("id"), 7)));
            assertEquals("Nothing waiting. Tap Send to drop files on another device.", drawn(w));
        }
    }

    @Test
    public void snapshotKeepsTenValidApprovalsTheirGoodTokensTenRecentAndCleanText() throws Exception {
        // 15 approvals and 12 recent rows, with a negative updatedAt that must read as 0.
        JSONObject json = snap(15, 12).put("updatedAt", -5);
        JSONArray a = json.getJSONArray("approvals");
        // Entry 0 becomes a string, entry 1 an object with a bad id and entry 2 a copy of entry 3.
        // All three are dropped, leaving ids 3 to 14, of which the first ten (3 to 12) are kept.
        a.put(0, "text").put(1, new JSONObject().put("id", "short")).put(2, a.get(3));
        // Entry 4 gets a token that is too short and a name with a newline, a right-to-left
        // override and 90 x's.
        a.getJSONObject(4).put("token", "too-short").put("from", "Line\nbreak\u202e " + "x".repeat(90));
        // A space makes entry 5's token invalid.
        a.getJSONObject(5).put("token", TOKEN + " 5");
        ShareState state = ShareState.fromJson(json.toString());
        assertEquals(0, state.updatedAt);
        assertEquals(10, state.approvals.size());
        assertEquals(id(3) + " " + id(12), state.approvals.get(0).approvalId + " " + state.approvals.get(9).approvalId);
        // The tokens of entries 4 and 5 are refused, so the token map starts with 3, then 6.
        assertTrue(state.tokens.keySet().toString().startsWith("[" + id(3) + ", " + id(6) + ","));
        // The newline becomes a space and the override is removed. The name is then cut to 80
        // characters, ellipsis included: 11 + 68 + 1.
        assertEquals("Line break " + "x".repeat(68) + "…", state.approvals.get(1).from);
        assertTrue(state.recent.size() == 10 && state.recent.get(0).incoming);
        // toJson writes no tokens, so a round trip comes back with none.
        assertTrue(ShareState.fromJson(state.toJson()).tokens.isEmpty());
        // full measures a snapshot with an empty pad, so the pads below make exactly 65536 and
        // 65537 characters, the first accepted and the second refused.
        String full = snap(0, 0).put("pad", "").toString();
        ShareState.fromJson(snap(0, 0).put("pad", "x".repeat(65536 - full.length())).toString());
        // An empty string, an object without v, version 2, an array and the 65537-character
        // snapshot each throw IllegalArgumentException.
        for (String bad : new String[]{"", "{}", "{\"v\":2}", "[1]", snap(0, 0).put("pad", "x".repeat(65537 - full.length())).toString()}) {
            try {
                ShareState.fromJson(bad);
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void tokenStoreKeepsTheNewest64ValidTokens() {
        java.util.LinkedHashMap<String, Object[]> map = new java.util.LinkedHashMap<>();
        // 70 tokens, each with time i, so a larger i is newer.
        for (int i = 0; i < 70; i++) map.put(id(i), new Object[]{TOKEN + i, (long) i});
        map = ShareState.parseTokens(ShareState.serializeTokens(map));
        // Only 64 survive, newest first: id(69) leads, id(6) is the oldest kept (69 - 63 = 6) and
        // id(5) is gone.
        assertEquals(64, map.size());
        assertEquals(id(69), map.keySet().iterator().next());
        assertTrue(map.containsKey(id(6)) && !map.containsKey(id(5)));
        // A too-short id, a too-short token and a value that is not an object are each dropped,
        // leaving nothing.
        assertTrue(ShareState.parseTokens("{\"short\":{\"t\":\"" + TOKEN + "\"},\"" + id(1) + "\":{\"t\":\"x\"},\"" + id(2) + "\":5}").isEmpty());
    }

    /**
     * Builds the expected text for the given number of rows, in the same form drawn gives.
     */
    static String rows(int approvals, int recent) {
        String s = "";
        for (int i = 0; i < approvals; i++) s += " | From " + i + " " + i + " files";
        for (int i = 0; i < recent; i++) s += " | ↓ Title " + i + " From Peer " + i;
        return s.trim();
    }

    @Test
    public void rowBudgetFollowsTheHeightApprovalsFirstWithARowForRecent() throws Exception {
        Page app = start();
        update(app, snap(4, 4));
        // The four widgets are 0, 80, 194 and 1000 dp tall.
        int none = widget(0), one = widget(80), three = widget(194), six = widget(1000);
        // 0 dp shows one approval and one recent row, 80 dp one approval, 194 dp two approvals and
        // one recent row, and 1000 dp three of each.
        assertEquals(rows(1, 1) + rows(1, 0) + rows(2, 1) + rows(3, 3), drawn(none) + drawn(one) + drawn(three) + drawn(six));
        // With only one kind of row, all three rows at 194 dp go to it.
        update(app, snap(4, 0));
        assertEquals(rows(3, 0), drawn(three));
        update(app, snap(0, 4));
        assertEquals(rows(0, 3), drawn(three));
        // While paused, the message takes a row: 80 dp shows only the message, and 194 dp shows it
        // plus one row of each kind.
        update(app, snap(4, 4).put("paused", true));
        String paused = "Dragy is paused. Open the app to resume transfers.";
        assertEquals(paused + paused + " " + rows(1, 1), drawn(one) + drawn(three));
    }

    @Test
    public void denyWithNoAnswerOffersARetryThen404SaysAlreadyAnsweredAnd403ThatItExpired() throws Exception {
        try (ServerProcess server = new ServerProcess("server-token-0123456789")) {
            Page app = start();
            update(app, snap(0, 0));
            JSONObject a = server.admin("POST", "/admin/approvals", "{}"), b = server.admin("POST", "/admin/approvals", "{}");
            String tag = "approval-" + a.getString("id");
            push(a.getString("id"), a.getString("actionToken"), "Eve");
            // Nothing answers on loopback port 1, so the Deny fails as it would without a network.
            app.call("DragyPhotoSync.configure", "{\"origin\":\"http://127.0.0.1:1\"}");
            tap(posted(tag, 7).actions[0].actionIntent);
            Notification n = posted(tag, 7);
            // The failure keeps the token and offers Deny again, with a retry hint in the text.
            assertEquals("Eve Couldn't reach Dragy to deny. Check your connection and try again. Deny", title(n) + " " + textOf(n) + " " + n.actions[0].title);
            assertTrue(tokens().contains(a.getString("actionToken")));
            // With the real server back, the same action succeeds.
            app.call("DragyPhotoSync.configure", new JSONObject().put("origin", server.origin).toString());
            tap(n.actions[0].actionIntent);
            assertEquals("Denied. The files were refused.", title(posted(tag, 7)));

            // Denying the same transfer again answers "Already answered" and leaves no approvals
            // stored.
            push(a.getString("id"), a.getString("actionToken"), "Eve");
            tap(posted(tag, 7).actions[0].actionIntent);
            assertEquals("Already answered", title(posted(tag, 7)));
            assertTrue(PhotoSyncUtils.loadSnapshot(ctx).approvals.isEmpty());

            // b is pushed with a token the server did not issue. Deny then reports that it
            // expired, empties the token store and leaves b not denied.
            push(b.getString("id"), TOKEN, "Fay");
            tap(posted("approval-" + b.getString("id"), 7).actions[0].actionIntent);
            assertEquals("The quick Deny expired. Open Dragy to answer.", textOf(posted("approval-" + b.getString("id"), 7)));
            assertEquals("{}", tokens());
            assertFalse(server.admin("GET", "/admin/transfers/" + b.getString("id"), null).getBoolean("denied"));
        }
    }
}
