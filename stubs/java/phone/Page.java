package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;


import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;
import com.renlevo.dragy.MainActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone around the app and for its web page: installs what a phone has (a WebView
 * package, the keystore, the media store, WorkManager running work as the phone's scheduler would),
 * starts MainActivity, and makes the page's plugin calls exactly as Capacitor's JavaScript does,
 * through the bridge's androidBridge interface, keeping every script the WebView is given.
 */
public final class Page {
    public final ActivityController<MainActivity> controller;
    public final Bridge bridge;
    /** Every script the WebView evaluated, in order: Capacitor's answers and events. */
    public final List<String> scripts = new ArrayList<>();
    private int callbackIds;

    private Page(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.bridge = controller.get().getBridge();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's parts: run once per test before anything of the app. */
    public static void phone() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        StubKeyStoreProvider.install();
        // A new process of the app: no database helper left from an earlier run in this JVM.
        com.renlevo.dragy.PhotoSyncDatabase.instance = null;
        // A debug build, as installed for runs: its photo sync may be pointed at this machine's server.
        context().getApplicationInfo().flags |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        WorkManagerTestInitHelper.initializeTestWorkManager(context(),
            new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).setExecutor(new SynchronousExecutor()).build());
    }

    public static Page start(Intent intent) {
        phone();
        ActivityController<MainActivity> controller = intent == null
            ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, intent);
        Page app = new Page(controller.setup());
        app.idle();
        return app;
    }

    /** A page call as Capacitor's JavaScript makes it; the answer's data, or its error message as {"error":...}. */
    public JSONObject call(String pluginMethod, String options) throws Exception {
        String callbackId = "c" + (++callbackIds);
        post(callbackId, pluginMethod, options);
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            idle();
            JSONObject answer = answerTo(callbackId);
            if (answer == null) continue;
            return answer.optBoolean("success") ? answer.optJSONObject("data")
                : new JSONObject().put("error", answer.getJSONObject("error").optString("message"));
        }
        throw new AssertionError(pluginMethod + " did not answer");
    }

    /** Posts the page's call (plugin.method, options as JSON text) to the bridge, as Capacitor's JavaScript does. */
    public void post(String callbackId, String pluginMethod, String options) {
        String[] parts = pluginMethod.split("\\.");
        handler().postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"" + parts[0]
            + "\",\"methodName\":\"" + parts[1] + "\",\"options\":" + options + "}");
    }

    /** Capacitor's answer to a call (its whole fromNative payload), taken out of the scripts; null when none came yet. */
    public JSONObject answerTo(String callbackId) throws Exception {
        for (String script : scripts) {
            JSONObject answer = answer(script);
            if (answer == null || !callbackId.equals(answer.optString("callbackId"))) continue;
            scripts.remove(script);
            return answer;
        }
        return null;
    }

    /** The JSON a fromNative script carries, or null for any other script. */
    public static JSONObject answer(String script) throws Exception {
        int open = script.indexOf("fromNative(");
        return open < 0 ? null : new JSONObject(script.substring(open + 11, script.lastIndexOf(')')));
    }

    private MessageHandler handler() {
        return (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
    }

    /** Runs what the plugin thread and the main thread have queued, keeping each evaluated script. */
    public void idle() {
        try {
            Field field = Bridge.class.getDeclaredField("handlerThread");
            field.setAccessible(true);
            shadowOf(((HandlerThread) field.get(bridge)).getLooper()).idle();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        while (!shadowOf(Looper.getMainLooper()).isIdle()) {
            String before = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            shadowOf(Looper.getMainLooper()).runOneTask();
            String after = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (after != null && after != before) scripts.add(after);
        }
    }

    /** The activity recreated by Android from its saved state; the page of the new one. */
    public Page recreate() {
        Page app = new Page(controller.recreate());
        app.idle();
        return app;
    }
}
