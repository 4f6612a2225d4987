/*
 * Drives the photo sync plugin through the page's call method with JSON options, then checks three
 * things: the JSON it answers, the SharedPreferences it writes and the WorkManager unique work it
 * schedules. start runs before each test, so every test gets a newly started page and its context.
 * The helpers read back the periodic, media and run-now work by unique name, and the stored config
 * string. Tests compare the run-now work id before and after a call to tell whether a new run was
 * enqueued. Permission tests post an answer to the system dialog on the main looper before calling
 * requestAccess, so the posted task finds the request the plugin started and feeds back a result.
 */
package com.renlevo.dragy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import phone.MediaStoreProvider;
import phone.Page;
import phone.ServerProcess;
import sync.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class PhotoSyncPluginTest {
    /**
     * Its 22 characters sit inside the token length range configure accepts; the bad cases probe
     * 19 and 513 characters, and the edge case 512. The local server is started with it too.
     */
    private static final String TOKEN = "phone-token-0123456789";
    /**
     * The run-now and media names are the periodic name with a suffix; each is looked up as unique
     * work.
     */
    private static final String PERIODIC = "dragy-photo-sync", NOW = PERIODIC + "-now", MEDIA = PERIODIC + "-media";
    private Page app;
    private Context ctx;
    /**
     * Requested permission names, sorted and without the android.permission. prefix, set by the
     * dialog task in ask; null when no dialog was answered.
     */
    private String asked;

    @Before
    public void start() {
        app = Page.start(null);
        ctx = Page.context();
    }

    /**
     * Builds a Base64 key of the given byte length whose first byte is set and the rest left at
     * zero, so cases can vary only length and leading byte; key(32, 9) is 32 bytes starting with
     * 9.
     */
    private static String key(int length, int first) {
        byte[] bytes = new byte[length];
        bytes[0] = (byte) first;
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * A complete valid setup: two 65-byte public keys with the same leading byte, a 32-byte shared
     * key, an SSID wrapped in quotes and sync enabled; tests extend or override single fields.
     */
    private static JSONObject setup() throws Exception {
        return new JSONObject().put("token", TOKEN).put("deviceId", "computer-1").put("devicePublicKey", key(65, 4))
            .put("myPublicKey", key(65, 4)).put("shared", key(32, 9)).put("ssid", "\"Home\"").put("enabled", true);
    }

    /**
     * options goes as its JSON text, so callers may pass a JSONObject or a raw string.
     */
    private JSONObject call(String method, Object options) throws Exception {
        return app.call("DragyPhotoSync." + method, options.toString());
    }

    private WorkInfo work(String name) throws Exception {
        // Blocks on the future and takes the first entry; throws if nothing was ever enqueued
        // under that name.
        return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().get(0);
    }

    private String state(String name) throws Exception {
        return work(name).getState().toString();
    }

    /**
     * A different id after a call means a new run-now was enqueued rather than the old one kept.
     */
    private UUID run() throws Exception {
        return work(NOW).getId();
    }

    private String stored() {
        // Raw saved config, or null when none; compared whole to prove a rejected configure wrote
        // nothing.
        return ctx.getSharedPreferences("dragy_photo_sync", Context.MODE_PRIVATE).getString("config", null);
    }

    @Test
    public void configureSavesTheSetupSchedulesTheSyncAndAnswersTheStatus() throws Exception {
        // Rounded down to whole seconds because since is kept in seconds and answered in
        // milliseconds; e.g. 12345 becomes 12000, so a since from the same second still passes.
        long before = System.currentTimeMillis() / 1000 * 1000;
        // The answer shows the normalising: quotes stripped from the SSID, the slash in the folder
        // turned to an underscore, the 70-character name cut to 64, and buckets made strings with
        // the repeated 5 dropped in order.
        JSONObject answer = call("configure", setup().put("chargingOnly", true).put("folder", "My/Phone")
            .put("deviceName", "L".repeat(70)).put("buckets", new JSONArray("[5,\"-7\",5]")));
        assertTrue(answer.getBoolean("configured"));
        assertEquals("Home", answer.getString("ssid"));
        assertEquals("My_Phone", answer.getString("folder"));
        assertEquals(64, answer.getString("deviceName").length());
        assertEquals("[\"5\",\"-7\"]", answer.getJSONArray("buckets").toString());
        assertTrue(answer.getLong("since") >= before && answer.getLong("since") <= System.currentTimeMillis());
        // Periodic and media work are waiting, while the run-now configure enqueued has already
        // succeeded.
        assertEquals("ENQUEUED ENQUEUED SUCCEEDED", state(PERIODIC) + " " + state(MEDIA) + " " + state(NOW));
        assertTrue(work(PERIODIC).getConstraints().requiresCharging());
        // configure answers exactly what getStatus answers.
        assertEquals(call("getStatus", "{}").toString(), answer.toString());
    }

    @Test
    public void configureRejectsEachBadFieldAndKeepsTheStoredConfig() throws Exception {
        call("configure", setup());
        String saved = stored();
        // Field and bad value pairs, read two at a time. The token cases are 19 and 513 characters
        // and one with spaces; deviceId is too short. The key cases are non-Base64 text, a 64-byte
        // or wrongly led public key, a 32-byte myPublicKey and a 65-byte shared key. The rest are
        // an empty or 33-character SSID, a bucket with a letter, 101 buckets and another https
        // origin.
        Object[] bad = {"origin", "https://dragy.example/api", "token", "t".repeat(19), "token", "t".repeat(513),
            "token", "has a space in it 0123", "deviceId", "short", "devicePublicKey", "not base64!", "devicePublicKey", key(64, 4),
            "devicePublicKey", key(65, 2), "myPublicKey", key(32, 4), "shared", key(65, 4), "ssid", "", "ssid", "s".repeat(33),
            "buckets", new JSONArray("[\"12a\"]"), "buckets", ids(101)};
        for (int i = 0; i < bad.length; i += 2) {
            // deviceName is valid, so each call fails only on the bad field; i labels the failing
            // pair.
            JSONObject options = new JSONObject().put("deviceName", "Changed").put((String) bad[i], bad[i + 1]);
            assertEquals("" + i, "invalid " + bad[i], call("configure", options).getString("error"));
            assertEquals(saved, stored());
        }
        // Limits that must pass: a 512-character token, exactly 100 buckets and a local http
        // origin while the app is debuggable.
        JSONObject edges = new JSONObject().put("token", "t".repeat(512)).put("buckets", ids(100)).put("origin", "http://127.0.0.1:8080");
        assertEquals(100, call("configure", edges).getJSONArray("buckets").length());
        assertEquals("t".repeat(512), PhotoSyncUtils.loadConfig(ctx).token);
        // A release build keeps the fixed origin only.
        ctx.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        // With the flag cleared the local origin is refused and the fixed one still accepted.
        assertEquals("invalid origin", call("configure", "{\"origin\":\"http://127.0.0.1:8080\"}").getString("error"));
        call("configure", "{\"origin\":\"https://app.example\"}");
        assertEquals("https://app.example", PhotoSyncUtils.loadConfig(ctx).origin);
    }

    private static JSONArray ids(int count) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < count; i++) ids.put(String.valueOf(i));
        return ids;
    }

    @Test
    public void configureSchedulesOnlyForTheChangesThatNeedIt() throws Exception {
        call("configure", setup());
        UUID first = run();
        // Changing only the name and folder while resending the same deviceId must not enqueue a
        // new run.
        call("configure", "{\"deviceName\":\"Laptop\",\"deviceId\":\"computer-1\",\"folder\":\"Phone\"}");
        assertEquals(first, run());
        // Paused first, yet each of the three changes below still enqueues a new run.
        call("setPaused", "{}");
        for (String change : new String[]{"{\"buckets\":[]}", "{\"ssid\":\"Home\"}", "{\"shared\":\"" + key(32, 9) + "\"}"}) {
            UUID last = run();
            call("configure", change);
            assertNotEquals(change, last, run());
        }
        assertEquals("ENQUEUED", state(PERIODIC)); // shared cleared the pause
        call("configure", "{\"chargingOnly\":true}");
        assertTrue(work(PERIODIC).getConstraints().requiresCharging());
        // since restarts when the computer changes, not when the same one is sent again.
        SyncSettings config = PhotoSyncUtils.loadConfig(ctx);
        // A known baseline of 1000 s, answered as 1_000_000 ms, shows whether since was kept or
        // restarted.
        config.baselineSec = 1000;
        PhotoSyncUtils.saveConfig(ctx, config);
        assertEquals(1_000_000, call("configure", "{\"deviceId\":\"computer-1\",\"enabled\":true}").getLong("since"));
        assertTrue(call("configure", "{\"deviceId\":\"computer-2\"}").getLong("since") > 1_000_000);
        // Restores the saved config, baseline 1000 with computer-1, so the next steps show that
        // re-enabling restarts since.
        PhotoSyncUtils.saveConfig(ctx, config);
        assertEquals("off", call("configure", "{\"enabled\":false}").getString("state"));
        // Disabling answers off and cancels the periodic work; enabling restarts since and
        // enqueues it again.
        assertEquals("CANCELLED", state(PERIODIC));
        assertTrue(call("configure", "{\"enabled\":true}").getLong("since") > 1_000_000);
        assertEquals("ENQUEUED", state(PERIODIC));
    }

    @Test
    public void getStatusReportsTheLastRunItsCountsAndTheAccess() throws Exception {
        call("configure", setup());
        // Fine location is granted but background location is not, which shows up as false below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES",
            "android.permission.READ_MEDIA_VIDEO", "android.permission.ACCESS_FINE_LOCATION");
        String[] states = {"done", "done", "pending", "failed", "skipped"};
        // Five rows with states done, done, pending, failed and skipped must fold into synced 3,
        // on the way 1 and skipped 2.
        for (int i = 0; i < states.length; i++) PhotoSyncUtils.writeSyncedItem(ctx, i, "h" + i, 10, states[i], "t");
        // While enabled and not paused, the last run's stored state and message are reported as
        // they are.
        PhotoSyncUtils.saveSyncState(ctx, "sending", "Sending 1 of 3");
        PhotoSyncUtils.saveSyncProgress(ctx, 1, 3, 100, 300);
        assertEquals("sending Sending 1 of 3", status());
        JSONObject status = call("getStatus", "{}");
        assertEquals("1 3 100 300", status.get("done") + " " + status.get("total") + " " + status.get("bytes") + " " + status.get("totalBytes"));
        assertEquals("3 1 2", status.get("synced") + " " + status.get("onTheWay") + " " + status.get("skipped"));
        JSONObject access = status.getJSONObject("access");
        assertEquals("granted true false", access.get("media") + " " + access.get("location") + " " + access.get("backgroundLocation"));
    }

    private String status() throws Exception {
        JSONObject status = call("getStatus", "{}");
        return status.get("state") + " " + status.get("message");
    }

    @Test
    public void getStatusStateIsOffPausedOrWhatTheLastRunStored() throws Exception {
        // Before any configure the state is off with an empty message.
        assertEquals("off ", status());
        call("configure", setup());
        // With no stored run state the answer falls back to waiting with Starting….
        ctx.getSharedPreferences("dragy_photo_sync_status", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("waiting Starting…", status());
        call("setPaused", "{}");
        // A stored error is ignored while paused, and disabling answers off whatever was stored.
        PhotoSyncUtils.saveSyncState(ctx, "error", "Something went wrong");
        assertEquals("paused Paused", status());
        call("configure", "{\"enabled\":false}");
        assertEquals("off ", status());
    }

    @Test
    public void setPausedPausesAndResumesTheSync() throws Exception {
        // Before configure there is nothing to pause, so an error comes back.
        assertEquals("Photo sync is off", call("setPaused", "{}").getString("error"));
        call("configure", setup());
        UUID first = run();
        JSONObject paused = call("setPaused", "{}");
        assertEquals("true paused", paused.get("paused") + " " + paused.get("state"));
        // Pausing cancels periodic and media work but keeps the last run-now; resuming enqueues
        // the periodic work and a new run.
        assertEquals("CANCELLED CANCELLED", state(PERIODIC) + " " + state(MEDIA));
        assertEquals(first, run());
        assertFalse(call("setPaused", "{\"paused\":false}").getBoolean("paused"));
        assertEquals("ENQUEUED", state(PERIODIC));
        assertNotEquals(first, run());
    }

    @Test
    public void syncNowEnqueuesARun() throws Exception {
        call("configure", setup());
        UUID first = run();
        // syncNow answers no body, yet a new run-now is enqueued and has succeeded.
        assertNull(call("syncNow", "{}"));
        assertNotEquals(first, run());
        assertEquals("SUCCEEDED", state(NOW));
    }

    @Test
    public void disableClearsTheStoresAndClosesTheOpenTransfer() throws Exception {
        // A local server accepting TOKEN, closed when the try block ends.
        try (ServerProcess server = new ServerProcess(TOKEN)) {
            // Registers computer-1 so the transfer below may name it as recipient.
            server.admin("POST", "/admin/computers", "{\"id\":\"computer-1\",\"name\":\"Laptop\",\"publicKey\":\"" + key(65, 4) + "\"}");
            call("configure", setup().put("origin", server.origin));
            // Opens a device transfer directly, then stores a batch and a pending item for it, as
            // if a run were mid-transfer.
            String id = new ApiClient(server.origin, TOKEN, "1").request("POST", "/transfers", new JSONObject("{\"kind\":\"device\","
                + "\"recipients\":[{\"deviceId\":\"computer-1\",\"eph\":\"e\",\"wrapped\":\"w\"}],\"manifest\":\"AA==\",\"plainSize\":1,\"fileCount\":1,\"segments\":1}"))
                .getString("id");
            SyncBatch batch = new SyncBatch();
            batch.transferId = id;
            batch.key = key(32, 1);
            PhotoSyncUtils.saveBatch(ctx, batch);
            PhotoSyncUtils.writeSyncedItem(ctx, 1, "h", 10, "pending", id);
            // disable answers no body and clears both preference stores, the pending items and the
            // periodic work.
            assertNull(call("disable", "{}"));
            assertTrue(ctx.getSharedPreferences("dragy_photo_sync", Context.MODE_PRIVATE).getAll().isEmpty());
            assertTrue(ctx.getSharedPreferences("dragy_photo_sync_status", Context.MODE_PRIVATE).getAll().isEmpty());
            assertEquals(0, PhotoSyncUtils.countSynced(ctx, "pending"));
            assertEquals("CANCELLED", state(PERIODIC));
            // The transfer is closed on the server after disable returns, so its status is polled
            // every 20 ms for up to 20 seconds.
            long end = System.currentTimeMillis() + 20_000;
            while (!"closed".equals(server.admin("GET", "/admin/transfers/" + id, null).getString("status"))) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void listFoldersPutsTheCameraFirstThenTheFullest() throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        // Five one-byte files in three folders; the camera item goes last so its uri is kept.
        String[][] items = {{"a.jpg", "Pictures/Screenshots/"}, {"b.jpg", "Download/"}, {"c.mp4", "Download/"},
            {"d.mp4", "Download/"}, {"f.jpg", "DCIM/Camera/"}};
        Uri last = null;
        for (String[] item : items) {
            File file = new File(dir, item[0]);
            Files.write(file.toPath(), new byte[]{1});
            last = MediaStoreProvider.add(ctx, file, item[0].endsWith("mp4") ? "video/mp4" : "image/jpeg", item[1], 1);
        }
        // Camera comes first even with one item, then the rest by count: Download with 3 before
        // Screenshots with 1.
        JSONArray folders = call("listFolders", "{}").getJSONArray("folders");
        String seen = "";
        for (int i = 0; i < folders.length(); i++) {
            JSONObject folder = folders.getJSONObject(i);
            seen += folder.get("name") + " " + folder.get("count") + " " + folder.get("camera") + ";";
        }
        assertEquals("Camera 1 true;Download 3 false;Screenshots 1 false;", seen);
        // A folder's id is the bucket_id the media provider gave its items.
        try (Cursor camera = ctx.getContentResolver().query(last, new String[]{"bucket_id"}, null, null, null)) {
            camera.moveToFirst();
            assertEquals(camera.getString(0), folders.getJSONObject(0).getString("id"));
        }
    }

    @Test
    public void currentWifiAnswersWhetherOnWifiAndItsName() throws Exception {
        // With no Wi-Fi transport on the active network only onWifi false comes back.
        assertEquals("{\"onWifi\":false}", call("currentWifi", "{}").toString());
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Marks the active network as Wi-Fi and gives WifiManager a connection info to report.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(ctx.getSystemService(WifiManager.class)).setConnectionInfo(info);
        shadowOf(info).setSSID("Home");
        assertEquals("{\"onWifi\":true,\"ssid\":\"Home\"}", call("currentWifi", "{}").toString());
        // Without location access Android hides the name.
        shadowOf(info).setSSID("<unknown ssid>");
        // The placeholder name is dropped rather than reported as the SSID.
        assertEquals("{\"onWifi\":true}", call("currentWifi", "{}").toString());
    }

    /**
     * Intent extra that carries the requested permission names; read from the dialog intent and
     * echoed back in the result.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** Asks for kind's access; unless allow is null, the user answers the permission dialog. */
    private JSONObject ask(String kind, Boolean allow) throws Exception {
        // Reset so a call that shows no dialog leaves asked null.
        asked = null;
        // Runs on the main looper once requestAccess has started the dialog. It grants every
        // requested name, or fills the results with -1 to deny, then delivers the result to the
        // activity.
        if (allow != null) new Handler(Looper.getMainLooper()).post(() -> {
            Activity activity = app.controller.get();
            ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
            String[] names = dialog.intent.getStringArrayExtra(NAMES);
            int[] results = new int[names.length];
            if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
            else Arrays.fill(results, -1);
            shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
            // Sorting makes asked independent of the order the plugin requests in.
            Arrays.sort(names);
            asked = String.join(" ", names).replace("android.permission.", "");
        });
        JSONObject answer = call("requestAccess", new JSONObject().put("kind", kind));
        // Access is unwrapped when present; otherwise the whole answer, e.g. an error, is
        // returned.
        return answer.has("access") ? answer.getJSONObject("access") : answer;
    }

    @Test
    public void requestAccessAsksTheUserAndAnswersTheAccess() throws Exception {
        assertEquals("granted", ask("media", true).getString("media"));
        // On this API level media asks for images, video and media location together.
        assertEquals("ACCESS_MEDIA_LOCATION READ_MEDIA_IMAGES READ_MEDIA_VIDEO", asked);
        // Background location before location is refused without a dialog.
        assertEquals("Allow location first", ask("backgroundLocation", null).getString("error"));
        // A denied request answers false; after granting location, background location is asked
        // alone.
        assertFalse(ask("location", false).getBoolean("location"));
        assertTrue(ask("location", true).getBoolean("location"));
        assertTrue(ask("backgroundLocation", true).getBoolean("backgroundLocation"));
        assertEquals("ACCESS_BACKGROUND_LOCATION", asked);
        ask("notifications", true);
        assertEquals("POST_NOTIFICATIONS", asked);
        // No kind at all gives unknown kind.
        assertEquals("unknown kind", call("requestAccess", "{}").getString("error"));
    }

    private static void sdk(int level) {
        // Overwrites SDK_INT by reflection so the plugin sees another API level; callers must
        // restore it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", level);
    }

    @Test
    public void requestAccessAsksForTheAliasesOfOlderApiLevels() throws Exception {
        // Kept so the finally block restores the real level for later tests.
        int sdk = Build.VERSION.SDK_INT;
        try {
            // At 28 media asks for external storage, and background location asks for coarse and
            // fine location.
            sdk(28);
            ask("media", false);
            assertEquals("READ_EXTERNAL_STORAGE", asked);
            ask("backgroundLocation", false);
            assertEquals("ACCESS_COARSE_LOCATION ACCESS_FINE_LOCATION", asked);
            // At 30 media adds media location to external storage.
            sdk(30);
            ask("media", true);
            assertEquals("ACCESS_MEDIA_LOCATION READ_EXTERNAL_STORAGE", asked);
            // At 30 notifications shows no dialog, yet the answer still has a notifications entry.
            assertTrue(ask("notifications", null).has("notifications"));
        } finally {
            sdk(sdk);
        }
    }

    @Test
    public void openSettingsOpensTheAppsOrTheLocationSettings() throws Exception {
        ShadowActivity activity = shadowOf(app.controller.get());
        // Without a target the app details settings open for this package, with the new-task flag
        // set.
        assertNull(call("openSettings", "{}"));
        Intent opened = activity.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.renlevo.dragy", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The location target opens location source settings.
        assertNull(call("openSettings", "{\"target\":\"location\"}"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, activity.getNextStartedActivity().getAction());
        // Starting an activity nothing resolves now fails, so openSettings answers its error.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("Couldn’t open settings", call("openSettings", "{}").getString("error"));
    }
}
