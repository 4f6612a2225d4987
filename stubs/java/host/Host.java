/*
 * Acts as the phone around the app during runs by hand, with Robolectric standing in for the
 * platform. After each command, print delivers whatever the app started or sent and adds the
 * WebView's new scripts. In the places noted below, the host does less than a phone would.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.renlevo.dragy.DragyMessagingService;
import com.renlevo.dragy.DragyWidgetProvider;
import com.renlevo.dragy.MainActivity;
import com.renlevo.dragy.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import phone.MediaStoreProvider;
import phone.Page;
import phone.SharingAppProvider;

/**
 * The phone's host for runs by hand. It starts MainActivity under Robolectric on the phone that
 * phone.Page installs (WebView package, keystore, media store, WorkManager run as the phone's
 * scheduler would), then reads commands from standard input, one JSON object a line, and prints
 * one JSON line for each: the page's plugin calls (answered as Capacitor's JavaScript receives
 * them), a share from another app, a push message, the device's state, taps on notifications and
 * on the widget, the due work, and what the phone shows (README.md lists the commands). Scripts the
 * WebView is given besides a call's answer (plugin events) come as "events" with the line they
 * came with. It runs as a JUnit class under Robolectric's runner, started from main(); its name
 * keeps surefire from taking it for a test. Nothing else goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public final class Host {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setOut(System.err);
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private final Set<String> authorities = new HashSet<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private Application context;
    private Page page;
    private int seen, calls, broadcasts, starts;

    @Test
    public void run() throws Exception {
        page = Page.start(null);
        context = RuntimeEnvironment.getApplication();
        broadcasts = shadowOf(context).getBroadcastIntents().size();
        print(new JSONObject().put("started", "MainActivity"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            JSONObject answer;
            try {
                answer = command(new JSONObject(line));
            } catch (Exception e) {
                answer = new JSONObject().put("error", String.valueOf(e));
            }
            print(answer);
        }
    }

    private void print(JSONObject answer) throws Exception {
        JSONArray delivered = deliver();
        if (delivered.length() > 0) answer.put("delivered", delivered);
        JSONArray events = new JSONArray();
        for (; seen < page.scripts.size(); seen++) {
            JSONObject payload = Page.answer(page.scripts.get(seen));
            events.put(payload != null ? payload : page.scripts.get(seen));
        }
        if (events.length() > 0) answer.put("events", events);
        out.println(answer);
    }

    private JSONObject command(JSONObject c) throws Exception {
        String verb = c.keys().next();
        switch (verb) {
            case "call": return call(c.getString("call"), c.optJSONObject("options"));
            case "share": return share(c.getJSONObject("share"));
            case "push": return push(c.getJSONObject("push"));
            case "wifi": return wifi(c.isNull("wifi") ? null : c.getString("wifi"));
            case "charging": return charging(c.getBoolean("charging"));
            case "grant": case "deny": return permissions(verb, c.getJSONArray(verb));
            case "media": return media(c);
            case "widget": return widget(c.getJSONObject("widget"));
            case "tap": return tap(c.getJSONObject("tap"));
            case "run": return run(c.getString("run"));
            case "show": return show(c.getString("show"));
            default: throw new IllegalArgumentException("unknown command " + verb);
        }
    }

    /** The page's call as Capacitor's JavaScript makes it: the fromNative payload, or "kept" for a call kept alive. */
    private JSONObject call(String pluginMethod, JSONObject options) throws Exception {
        String callbackId = "host" + (++calls);
        page.post(callbackId, pluginMethod, (options == null ? new JSONObject() : options).toString());
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            page.idle();
            if (page.bridge.getSavedCall(callbackId) != null) return new JSONObject().put("kept", callbackId);
            JSONObject answer = page.answerTo(callbackId);
            if (answer != null) return new JSONObject().put("answer", answer);
        }
        return new JSONObject().put("error", pluginMethod + " did not answer in 30 s");
    }

    /** Another app's share as its startActivity sends it: files served by SharingAppProvider, text, subject. */
    private JSONObject share(JSONObject s) throws Exception {
        String authority = s.optString("app", "com.example.files") + (s.optBoolean("stream") ? ".stream" : "");
        if (authorities.add(authority)) Robolectric.setupContentProvider(SharingAppProvider.class, authority);
        ArrayList<Uri> uris = new ArrayList<>();
        JSONArray files = s.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) uris.add(SharingAppProvider.uriFor(authority, new File(files.getString(i))));
        boolean multiple = s.optBoolean("multiple", uris.size() > 1);
        String type = uris.isEmpty() ? "text/plain" : URLConnection.guessContentTypeFromName(uris.get(0).getPath());
        Intent intent = new Intent(multiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND)
            .setType(s.optString("type", type == null ? "*/*" : type))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (multiple) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        else if (!uris.isEmpty()) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        if (s.has("text")) intent.putExtra(Intent.EXTRA_TEXT, s.getString("text"));
        if (s.has("subject")) intent.putExtra(Intent.EXTRA_SUBJECT, s.getString("subject"));
        intent.migrateExtraStreamToClipData(context); // what startActivity does with them on a phone
        context.startActivity(intent.setComponent(new ComponentName(context, MainActivity.class)));
        return new JSONObject().put("shared", uris.size() + " files" + (s.has("text") ? " and text" : ""));
    }

    /** FCM's delivery of a data message: the service's onMessageReceived with a RemoteMessage. */
    private JSONObject push(JSONObject data) throws Exception {
        // The message is given only its data and this destination. The sender, message id and sent
        // time that a message delivered on a phone carries all stay unset here.
        RemoteMessage.Builder message = new RemoteMessage.Builder("dragy@fcm.googleapis.com");
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.addData(key, data.getString(key));
        }
        Robolectric.setupService(DragyMessagingService.class).onMessageReceived(message.build());
        return new JSONObject().put("pushed", data.optString("type"));
    }

    /** Wi-Fi with this name as the active network, or (null) mobile data. */
    private JSONObject wifi(String ssid) throws Exception {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        boolean on = ssid != null;
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (on) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            shadowOf(info).setSSID(ssid);
            shadowOf(capabilities).setTransportInfo(info);
        }
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        return new JSONObject().put("wifi", on ? ssid : JSONObject.NULL);
    }

    /** The battery's sticky broadcast, plugged in and charging or not. */
    private JSONObject charging(boolean on) throws Exception {
        // A phone's battery broadcast also carries extras such as health, voltage, temperature and
        // present, and it reports the battery's actual level. Here only plugged and status are
        // set, and the level is fixed at 50 of 100, so code that reads any other extra gets that
        // extra's default.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PLUGGED, on ? BatteryManager.BATTERY_PLUGGED_AC : 0)
            .putExtra(BatteryManager.EXTRA_STATUS, on ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
            .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(context.getSystemService(BatteryManager.class)).setIsCharging(on);
        return new JSONObject().put("charging", on);
    }

    /** Permissions granted or denied (a name without a dot is android.permission's). */
    private JSONObject permissions(String verb, JSONArray names) throws Exception {
        String[] permissions = new String[names.length()];
        for (int i = 0; i < permissions.length; i++) permissions[i] = (names.getString(i).contains(".") ? "" : "android.permission.") + names.getString(i);
        if (verb.equals("grant")) shadowOf(context).grantPermissions(permissions);
        else shadowOf(context).denyPermissions(permissions);
        return new JSONObject().put(verb, new JSONArray(permissions));
    }

    /** A photo or video recorded in the media store, as the camera would. */
    private JSONObject media(JSONObject c) throws Exception {
        File file = new File(c.getString("media"));
        String mime = c.optString("mime", URLConnection.guessContentTypeFromName(file.getName()));
        return new JSONObject().put("media", MediaStoreProvider.add(context, file, mime, c.optString("folder", "DCIM/Camera/"),
            c.optLong("dateAdded", System.currentTimeMillis() / 1000)).toString());
    }

    /** Places the widget on the home screen (once) and resizes it to a height in dp. */
    private JSONObject widget(JSONObject w) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int id = widgetId();
        if (id < 0) id = shadowOf(manager).createWidget(DragyWidgetProvider.class, R.layout.widget_dragy);
        if (w.has("height")) {
            Bundle options = new Bundle();
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, w.getInt("height"));
            options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, w.getInt("height"));
            manager.updateAppWidgetOptions(id, options);
        }
        return new JSONObject().put("widget", id).put("rows", rows(shadowOf(manager).getViewFor(id)));
    }

    private int widgetId() {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, DragyWidgetProvider.class));
        return ids.length == 0 ? -1 : ids[0];
    }

    /** The visible texts of each visible row of the widget. */
    private static JSONArray rows(View root) {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            JSONArray texts = texts(((ViewGroup) root).getChildAt(i), new JSONArray());
            if (texts.length() > 0) rows.put(texts);
        }
        return rows;
    }

    private static JSONArray texts(View view, JSONArray texts) {
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView) texts.put(((TextView) view).getText().toString());
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    /** A tap on a notification (by tag, or on its action by title) or on a view of the widget (by id name). */
    private JSONObject tap(JSONObject t) throws Exception {
        if (t.has("widget")) {
            View view = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId())
                .findViewById(context.getResources().getIdentifier(t.getString("widget"), "id", context.getPackageName()));
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.getVisibility() != View.VISIBLE) view = null; // hidden: nothing to tap
            }
            if (view == null || !view.performClick()) throw new IllegalArgumentException("nothing to tap at " + t.getString("widget"));
            return new JSONObject().put("tapped", t.getString("widget"));
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // A notification whose timeout has passed can still be tapped here until a show
        // notifications command removes it. A phone takes such a notification away as soon as its
        // timeout ends.
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            if (!t.getString("notification").equals(posted.getTag())) continue;
            Notification notification = posted.getNotification();
            PendingIntent intent = t.has("action") ? null : notification.contentIntent;
            for (int i = 0; t.has("action") && notification.actions != null && i < notification.actions.length; i++) {
                if (t.getString("action").contentEquals(notification.actions[i].title)) intent = notification.actions[i].actionIntent;
            }
            if (intent == null) throw new IllegalArgumentException("nothing to tap on " + t);
            if (!t.has("action") && (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) manager.cancel(posted.getTag(), posted.getId());
            intent.send();
            return new JSONObject().put("tapped", t.optString("action", "notification"));
        }
        throw new IllegalArgumentException("no notification tagged " + t.getString("notification"));
    }

    /**
     * What the phone does with what was started or sent: an activity intent for MainActivity
     * reaches it as a new intent (paused, new intent, resumed), broadcasts reach their receivers
     * (one that went async is waited for), and the services the app starts are run.
     */
    private JSONArray deliver() throws Exception {
        JSONArray delivered = new JSONArray();
        for (boolean more = true; more; ) {
            page.idle();
            more = false;
            for (Intent intent; (intent = shadowOf(context).getNextStartedActivity()) != null; more = true) {
                ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
                boolean ours = target != null && MainActivity.class.getName().equals(target.activityInfo.name);
                // Any intent that resolves to MainActivity goes to the one running instance as a
                // new intent, whatever its flags. On a phone, the activity's launch mode and the
                // intent's flags decide whether a new activity is created instead.
                if (ours) page.controller.pause().newIntent(intent).resume();
                delivered.put("activity " + intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                    + (ours ? "" : " (not this app's, left alone)"));
            }
            List<Intent> sent = shadowOf(context).getBroadcastIntents();
            for (; broadcasts < sent.size(); broadcasts++, more = true) {
                Intent intent = sent.get(broadcasts);
                delivered.put("broadcast " + intent.getAction());
                for (ShadowApplication.Wrapper registered : shadowOf(context).getRegisteredReceivers()) {
                    boolean reached = intent.getComponent() != null
                        ? intent.getComponent().getClassName().equals(registered.broadcastReceiver.getClass().getName())
                        : registered.intentFilter.matchAction(intent.getAction());
                    ShadowBroadcastReceiver receiver = Shadow.extract(registered.broadcastReceiver);
                    if (!reached || !receiver.wentAsync()) continue;
                    ((ShadowBroadcastPendingResult) Shadow.extract(receiver.getOriginalPendingResult())).getFuture().get(30, TimeUnit.SECONDS);
                }
            }
            for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; more = true) {
                startService(intent);
                delivered.put("service " + intent.getComponent().getShortClassName() + " " + intent.getAction());
            }
        }
        return delivered;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
        // The start id counts up across all services the host starts. Android numbers each
        // service's starts from 1 on its own, so here a second service's first start may arrive
        // with an id above 1.
        services.get(name).withIntent(intent).startCommand(0, ++starts);
        page.idle();
        if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
    }

    /** The due work, as the phone's scheduler runs it: its delays and constraints met, then idle. */
    private JSONObject run(String what) throws Exception {
        if (!what.equals("work")) throw new IllegalArgumentException("run what? " + what);
        WorkManager work = WorkManager.getInstance(context);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        JSONArray ran = new JSONArray();
        // Only work that is already enqueued when the command starts is run. Work that this work
        // enqueues waits for the next run command, whereas a phone's scheduler would run it once
        // it is due.
        for (WorkInfo info : work.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            driver.setInitialDelayMet(info.getId());
            if (info.getPeriodicityInfo() != null) driver.setPeriodDelayMet(info.getId());
            driver.setAllConstraintsMet(info.getId());
            WorkInfo after = work.getWorkInfoById(info.getId()).get();
            ran.put(new JSONObject().put("tags", new JSONArray(new TreeSet<>(info.getTags())))
                .put("state", after == null ? "replaced" : after.getState()));
        }
        return new JSONObject().put("work", ran);
    }

    private JSONObject show(String what) throws Exception {
        switch (what) {
            case "notifications": return new JSONObject().put("notifications", notifications());
            case "widget":
                int id = widgetId();
                return new JSONObject().put("widget", id < 0 ? JSONObject.NULL : rows(shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)));
            case "clipboard":
                ClipData clip = context.getSystemService(ClipboardManager.class).getPrimaryClip();
                return new JSONObject().put("clipboard", clip == null ? JSONObject.NULL : new JSONObject()
                    .put("label", clip.getDescription().getLabel()).put("text", clip.getItemAt(0).getText()));
            default: throw new IllegalArgumentException("show what? " + what);
        }
    }

    private JSONArray notifications() throws Exception {
        JSONArray list = new JSONArray();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification notification = posted.getNotification();
            // The phone takes a notification away once its timeout has passed.
            if (notification.getTimeoutAfter() > 0 && System.currentTimeMillis() - notification.when >= notification.getTimeoutAfter()) {
                manager.cancel(posted.getTag(), posted.getId());
                continue;
            }
            Bundle extras = notification.extras;
            JSONObject item = new JSONObject().put("tag", posted.getTag()).put("id", posted.getId())
                .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)).put("text", extras.getCharSequence(Notification.EXTRA_TEXT));
            for (int i = 0; notification.actions != null && i < notification.actions.length; i++) item.append("actions", notification.actions[i].title);
            int max = extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            if (extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE)) item.put("progress", "indeterminate");
            else if (max > 0) item.put("progress", extras.getInt(Notification.EXTRA_PROGRESS) + "/" + max);
            list.put(item);
        }
        return list;
    }
}
