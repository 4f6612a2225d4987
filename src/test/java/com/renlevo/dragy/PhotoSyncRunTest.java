/*
 * Robolectric tests that drive photo sync the way the page does, through Page.call on
 * DragyPhotoSync methods, against a real server process reached through an in-process Relay.
 * start() sets up each test: it starts the app and the server, makes EC key pairs, registers the
 * computer, grants media permissions, joins the home Wi-Fi and turns sync on. Tests add media with
 * photo() and start runs with sync() or the WorkManager test driver. They then check the status,
 * the stored message, the server's admin endpoints, and receive(), which decrypts a transfer as
 * the computer would. When a test sets worker before start(), runs go on that single thread, and
 * settle() waits for them.
 */
package com.renlevo.dragy;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.BatteryManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.foreground.SystemForegroundService;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import phone.MediaStoreProvider;
import phone.Page;
import phone.ServerProcess;

@RunWith(RobolectricTestRunner.class)
public class PhotoSyncRunTest {
    /**
     * Used both to start the server and in configure; a test configures another token to make the
     * phone look signed out.
     */
    static final String TOKEN = "phone-token-0123456789";
    Application ctx;
    Page app;
    ServerProcess server;
    File home, dir;
    Relay relay;
    KeyPair computer;
    String computerKey, phoneKey;
    /**
     * 32 random bytes sent with every configure call; receive() uses them as the HKDF salt when it
     * unwraps a transfer key, so they must match what the phone holds.
     */
    final byte[] shared = random(32);
    /**
     * In seconds: configure returns "since" in milliseconds, which start() divides by 1000, and
     * photo() dates media relative to it.
     */
    long since;
    /** Set by a test whose runs go on their own thread, as on a phone, to be stopped midway. */
    ExecutorService worker;

    @After
    public void stop() {
        // server stays null when start() failed or was never called, so there is nothing to close.
        if (server != null) server.close();
    }

    /** The app, the account's computer, media access, the home Wi-Fi, and sync turned on. */
    void start(String... serverOptions) throws Exception {
        app = Page.start(null);
        ctx = RuntimeEnvironment.getApplication();
        // Only when a test set worker, and before any other WorkManager use, so runs execute on
        // that thread and the Relay can hold one midway while the test thread acts.
        if (worker != null) WorkManagerTestInitHelper.initializeTestWorkManager(ctx, new Configuration.Builder().setExecutor(worker).build());
        server = new ServerProcess(TOKEN, serverOptions);
        home = server.dir;
        relay = new Relay(server.origin);
        // Both pairs are on P-256; only the computer's private key is kept, for receive(), while
        // the phone's key is only ever used as its public point (myPublicKey and an HKDF info
        // part).
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        computer = g.generateKeyPair();
        computerKey = point(computer);
        phoneKey = point(g.generateKeyPair());
        register(computerKey);
        dir = Files.createTempDirectory("dcim").toFile();
        shadowOf(ctx).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
            "android.permission.ACCESS_MEDIA_LOCATION");
        wifi("Home");
        // The only bucket chosen is the text of "dcim/camera".hashCode(), so media that photo()
        // files under DCIM/Camera/ count and media under Download/ are left out, as the DL_D photo
        // in the first test shows.
        since = configure(new JSONObject().put("origin", relay.origin).put("token", TOKEN).put("deviceId", "computer-1")
            .put("deviceName", "Desk").put("devicePublicKey", computerKey).put("myPublicKey", phoneKey).put("ssid", "Home")
            .put("buckets", new JSONArray().put("" + "dcim/camera".hashCode())).put("enabled", true)).getLong("since") / 1000;
    }

    /**
     * A P-256 public key's X.509 encoding is 91 bytes: a 26-byte header and then the 65-byte
     * uncompressed point. This returns the point alone in Base64, and receive() rebuilds a key by
     * putting the header back in front.
     */
    static String point(KeyPair pair) {
        return Base64.getEncoder().encodeToString(Arrays.copyOfRange(pair.getPublic().getEncoded(), 26, 91));
    }

    void register(String key) throws Exception {
        // Posting computer-1 again with another key is how a test makes the computer's key change.
        server.admin("POST", "/admin/computers", new JSONObject().put("id", "computer-1").put("name", "Desk").put("publicKey", key).toString());
    }

    /** Sends shared too, as the page does when it sets sync up again: that ends a pause. */
    JSONObject configure(JSONObject options) throws Exception {
        // The returned status is read before settle(), so on a worker thread it may predate the
        // run that configure started.
        JSONObject status = app.call("DragyPhotoSync.configure", options.put("shared", Base64.getEncoder().encodeToString(shared)).toString());
        settle();
        return status;
    }

    /** Waits for the runs started so far. */
    void settle() throws Exception {
        // A single-thread executor runs tasks in order, so this empty task finishing means every
        // run submitted earlier has finished. With no worker it returns at once.
        if (worker != null) worker.submit(() -> { }).get();
    }

    JSONObject status() throws Exception {
        return app.call("DragyPhotoSync.getStatus", "{}");
    }

    JSONObject sync() throws Exception {
        app.call("DragyPhotoSync.syncNow", "{}");
        settle();
        return status();
    }

    String sync(String... keys) throws Exception {
        return shows(sync(), keys);
    }

    /** What the page's status shows of the keys given, and the server's count of transfers. */
    String shows(JSONObject status, String... keys) throws Exception {
        StringBuilder out = new StringBuilder();
        // JSONObject.get throws for a missing key, so every key asked for must be in the status;
        // e.g. keys state and message give "state idle, message Up to date, transfers 1".
        for (String key : keys) out.append(key).append(' ').append(status.get(key)).append(", ");
        return out + "transfers " + transfers();
    }

    /** The message the last run stored (getStatus shows "Paused" instead while sync is paused). */
    String message() {
        // Mode 0 is MODE_PRIVATE; gives null when no run has stored a message yet.
        return ctx.getSharedPreferences("dragy_photo_sync_status", 0).getString("message", null);
    }

    /** The phone's network: a Wi-Fi named ssid, or the mobile network when null. */
    void wifi(String ssid) {
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // "<unknown ssid>" is what Android reports when the Wi-Fi name is hidden. With null the
        // transport is cellular, so the phone waits, but passing "<unknown ssid>" itself keeps
        // Wi-Fi and gives the error about location access.
        shadowOf(info).setSSID(ssid == null ? "<unknown ssid>" : ssid);
        shadowOf(caps).addTransportType(ssid == null ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).setTransportInfo(info);
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // Replaces the capabilities of the current active network, so the next run sees the new
        // one.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** A new photo (video: .mp4) in DCIM/Camera, or Download when named DL*, added at since + added seconds. */
    File photo(String name, byte[] data, long added) throws Exception {
        File file = new File(dir, name);
        // With null data the file is left as it is; tests use this for a sparse file made
        // beforehand and for a folder standing where a photo should be.
        if (data != null) Files.write(file.toPath(), data);
        MediaStoreProvider.add(ctx, file, name.endsWith(".mp4") ? "video/mp4" : "image/jpeg",
            name.startsWith("DL") ? "Download/" : "DCIM/Camera/", since + added);
        return file;
    }

    static byte[] random(int size) {
        byte[] bytes = new byte[size];
        Base64Codec.RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** What the phone's scheduler does once new media appear: runs the waiting media trigger. */
    UUID mediaWork() throws Exception {
        // Picks the first ENQUEUED work of the unique "dragy-photo-sync-media" work; work already
        // running or finished is passed over.
        for (WorkInfo work : WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("dragy-photo-sync-media").get()) {
            if (work.getState() == WorkInfo.State.ENQUEUED) return work.getId();
        }
        throw new AssertionError("no media trigger");
    }

    /** A run of the media trigger, held at the request given while the system stops it or the user pauses. */
    void interrupt(String request, boolean pause) throws Exception {
        // hold must be set before the work runs, or the request could pass before the Relay looks
        // for it. The trailing space in values such as "/segments/0 " ends the match at the path's
        // end in the request line.
        relay.hold = request;
        UUID work = mediaWork();
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(work);
        // Waits up to 60 s until the run's request is parked in the Relay, so the pause or cancel
        // lands while the run is midway.
        assertTrue(relay.held.tryAcquire(60, TimeUnit.SECONDS));
        if (pause) app.call("DragyPhotoSync.setPaused", "{\"paused\":true}");
        else WorkManager.getInstance(ctx).cancelWorkById(work).getResult().get();
        // Only now does the held request go on to the server, so it still arrives there
        // (resumesAPausedUpload sees segment 0 as uploaded) before settle() waits for the run to
        // end.
        relay.go.release();
        settle();
    }

    /** The server stopped and started again over its folder. */
    void restart(String... options) throws Exception {
        server.close();
        // Waits for the old process to exit before a new one starts over the same folder.
        server.process.waitFor();
        // --dir keeps the same folder, so the server keeps its transfers. With no options, trim
        // drops the trailing space, so no empty argument is passed.
        server = new ServerProcess(TOKEN, ("--dir " + home + " " + String.join(" ", options)).trim().split(" "));
        // The phone keeps talking to relay.origin; only the Relay's target moves to the new
        // server's port.
        relay.target = server.origin;
    }

    JSONObject transfer(int index) throws Exception {
        // index counts in the order of the server's transfer list.
        String id = server.admin("GET", "/admin/transfers", null).getJSONArray("transfers").getString(index);
        return server.admin("GET", "/admin/transfers/" + id, null);
    }

    int transfers() throws Exception {
        return server.admin("GET", "/admin/transfers", null).getJSONArray("transfers").length();
    }

    void answer(int index, String state) throws Exception {
        // Answers as the computer would; tests use "done", "deleted" and "refused".
        server.admin("POST", "/admin/transfers/" + transfer(index).getString("id") + "/answer", "{\"state\":\"" + state + "\"}");
    }

    /** Android's part: WorkManager's foreground service started with each intent sent; what it showed. */
    List<String> shown() {
        // One service instance takes every intent started since the last clearStartedServices, and
        // after each one the notification with id 24095 is read, so the list holds the
        // notification's successive states, e.g. "Sending photos to Desk | 2 of 2 sent | 100/100".
        ServiceController<SystemForegroundService> service = Robolectric.buildService(SystemForegroundService.class).create();
        List<String> shown = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(ctx).getNextStartedService()) != null; ) {
            service.withIntent(intent).startCommand(0, 0);
            Notification n = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(24095);
            if (n != null) shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " | " + n.extras.getInt(Notification.EXTRA_PROGRESS) + "/" + n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
        return shown;
    }

    /** The computer's side, with its private key: the transfer's manifest, and in "data" the files' bytes as one stream. */
    JSONObject receive(int index) throws Exception {
        JSONObject t = transfer(index), to = t.getJSONArray("recipients").getJSONObject(0);
        // eph is the phone's 65-byte ephemeral point. It is wrapped into X.509 below with the
        // computer's own 26-byte header, which fits because both keys are on the same curve.
        byte[] eph = Base64.getDecoder().decode(to.getString("eph")), zero = new byte[32];
        KeyAgreement ecdh = KeyAgreement.getInstance("ECDH");
        ecdh.init(computer.getPrivate());
        ecdh.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
            ByteBuffer.allocate(91).put(computer.getPublic().getEncoded(), 0, 26).put(eph).array())), true);
        // The wrapping key comes from HKDF over the ECDH secret, salted with shared, with info
        // "dragy-wrap-v1" followed by eph and the phone's point. wrapped carries its own nonce and
        // is bound to "computer-1" as AAD.
        byte[] key = open(hkdf(ecdh.generateSecret(), shared, "dragy-wrap-v1", eph, Base64.getDecoder().decode(phoneKey)),
            Base64.getDecoder().decode(to.getString("wrapped")), null, "computer-1");
        // The manifest key is derived from the transfer key with 32 zero bytes as salt; the
        // manifest carries its own nonce and has no AAD.
        JSONObject manifest = new JSONObject(new String(open(hkdf(key, zero, "dragy-manifest-v1"),
            Base64.getDecoder().decode(t.getString("manifest")), null, null), UTF_8));
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < t.getInt("segments"); i++) {
            // Segments are read straight from the server's folder. Each one's nonce is 4 zero
            // bytes and then i as a big-endian long, e.g. segment 1 gives eleven zero bytes and a
            // final 1, so a segment stored at the wrong index fails its tag.
            data.write(open(hkdf(key, zero, "dragy-segment-v1"), Files.readAllBytes(new File(home,
                "transfers/" + t.getString("id") + "/segments/" + i + ".bin").toPath()), ByteBuffer.allocate(12).putInt(0).putLong(i).array(), null));
        }
        // The decrypted segments in order form one stream, so it equals base64(a, b) when the
        // manifest lists a and then b.
        return manifest.put("data", base64(data.toByteArray()));
    }

    /**
     * HKDF-SHA256 with a single expand block: PRK = HMAC(salt, ikm), then HMAC(PRK, info || more
     * || 0x01). The output is 32 bytes, an AES-256 key. salt must not be empty, as SecretKeySpec
     * rejects an empty key.
     */
    static byte[] hkdf(byte[] ikm, byte[] salt, String info, byte[]... more) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        mac.init(new SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"));
        mac.update(info.getBytes(UTF_8));
        for (byte[] part : more) mac.update(part);
        return mac.doFinal(new byte[] {1});
    }

    /** AES-256-GCM; with no nonce given, the sealed bytes start with theirs. */
    static byte[] open(byte[] key, byte[] sealed, byte[] nonce, String aad) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // With no nonce given, the first 12 bytes of sealed are the nonce, and the ciphertext with
        // its 16-byte tag follows from offset 12.
        int at = nonce == null ? 12 : 0;
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce == null ? sealed : nonce, 0, 12));
        if (aad != null) cipher.updateAAD(aad.getBytes(UTF_8));
        // doFinal throws AEADBadTagException when the key, nonce or AAD differ from those used to
        // seal.
        return cipher.doFinal(sealed, at, sealed.length - at);
    }

    /** The files the computer finds in a transfer: name, type, size, video. */
    String files(int index) throws Exception {
        // Each file gives one bracketed group, e.g. "[IMG_A.jpg, image/jpeg, 3000, false]".
        JSONArray files = receive(index).getJSONArray("files");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            out.append(Arrays.asList(f.get("name"), f.get("type"), f.get("size"), f.get("video")));
        }
        return out.toString();
    }

    /**
     * Concatenates the parts before encoding, matching the single stream that receive() puts in
     * "data".
     */
    static String base64(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    @Test
    public void newPhotosAndVideosGoEncryptedToTheComputer() throws Exception {
        start();
        // a is 7 + 2993 = 3000 bytes and the video 5000, so the batch sends 8000 bytes. IMG_B
        // repeats a and is not sent again, yet synced counts A, B and C: 3.
        byte[] a = ("photo-a" + "x".repeat(2993)).getBytes(UTF_8), video = random(5000);
        photo("IMG_A.jpg", a, 1);
        photo("IMG_B.jpg", a, 2); // the same content again
        photo("VID_C.mp4", video, 3);
        photo("IMG_OLD.jpg", random(100), -100); // from before sync was turned on
        photo("DL_D.jpg", random(100), 4); // not in a chosen folder
        // Dropped so that shown() sees only the services started by this run.
        shadowOf(ctx).clearStartedServices();
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(mediaWork());

        List<String> shown = shown();
        assertEquals("Sending photos to Desk | 2 photos and videos | 0/100", shown.get(0));
        assertEquals("Sending photos to Desk | 2 of 2 sent | 100/100", shown.get(shown.size() - 1));
        assertEquals("state idle, message Up to date, done 2, total 2, bytes 8000, totalBytes 8000, synced 3, onTheWay 2, transfers 1",
            shows(status(), "state", "message", "done", "total", "bytes", "totalBytes", "synced", "onTheWay"));
        JSONObject got = receive(0);
        // Neither the server's transfer record nor the stored first segment shows a file name or
        // plaintext.
        assertFalse(transfer(0).toString().contains("IMG_A") || new String(Files.readAllBytes(new File(home, "transfers/"
            + transfer(0).getString("id") + "/segments/0.bin").toPath()), UTF_8).contains("photo-a"));
        assertEquals("robolectric", got.getString("folder"));
        assertEquals("[IMG_A.jpg, image/jpeg, 3000, false][VID_C.mp4, video/mp4, 5000, true]", files(0));
        assertEquals(base64(a, video), got.getString("data"));

        answer(0, "done");
        photo("IMG_E.jpg", a, 5); // a repeat of what was sent
        // After "done", a new copy of already sent content is counted as synced without any
        // transfer, so the count stays at 1.
        assertEquals("message Up to date, synced 4, onTheWay 0, transfers 1", sync("message", "synced", "onTheWay"));
    }

    @Test
    public void waitsForTheHomeWifiAndForCharging() throws Exception {
        start();
        photo("IMG_A.jpg", random(100), 1);
        // Mobile data (null) and a Wi-Fi with another name both wait.
        for (String ssid : new String[] {null, "Cafe"}) {
            wifi(ssid);
            assertEquals("state waiting, message Waiting for your home Wi-Fi (Home), transfers 0", sync("state", "message"));
        }
        wifi("<unknown ssid>");
        assertEquals("state error, message Android hides the Wi-Fi name from Dragy. Allow location access “all the time” so Dragy can tell when"
            + " you’re home., transfers 0", sync("state", "message"));
        wifi("Home");
        assertEquals("Waiting for the phone to charge", configure(new JSONObject().put("chargingOnly", true)).getString("message"));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // Plugged 0 and discharging: the run waits.
        ctx.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals("message Waiting for the phone to charge, transfers 0", sync("message"));
        // The same intent, with only its status changed to full while still unplugged, lets the
        // run send.
        ctx.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals("message Up to date, transfers 1", sync("message"));
    }

    @Test
    public void checksTheChosenComputerAndTheAccountFirst() throws Exception {
        start();
        photo("IMG_A.jpg", random(100), 1);
        // The computer removed from the account pauses sync with no transfer.
        server.admin("DELETE", "/admin/computers/computer-1", null);
        assertEquals("state paused, transfers 0", sync("state"));
        assertEquals("Desk was removed from your account. Choose another computer for photo sync.", message());
        // Replacing every B with C gives Base64 text that differs from the point configured, so
        // the phone sees the key as changed.
        register(computerKey.replace('B', 'C'));
        assertEquals("paused Desk’s security key changed. Open Dragy and set up photo sync again.",
            configure(new JSONObject()).getString("state") + " " + message());
        register(computerKey);
        // A token the server doesn't know leaves sync paused and unconfigured; configuring with
        // TOKEN again resumes it and sends the waiting photo.
        assertEquals("state paused, configured false, transfers 0",
            shows(configure(new JSONObject().put("token", "an-old-token-0123456789")), "state", "configured"));
        assertEquals("This phone was signed out of Dragy. Sign in again, then turn photo sync back on.", message());
        assertEquals("message Up to date, transfers 1", shows(configure(new JSONObject().put("token", TOKEN)), "message"));
    }

    @Test
    public void settlesWhatWasSentBeforeTheNextBatch() throws Exception {
        start();
        photo("IMG_A.jpg", random(100), 1);
        sync();
        answer(0, "done");
        photo("IMG_B.jpg", random(100), 2);
        // A was answered done; B is on the way in a second transfer.
        assertEquals("synced 2, onTheWay 1, transfers 2", sync("synced", "onTheWay"));
        answer(1, "deleted"); // B is sent again
        // After "deleted", B goes out in a third transfer, index 2.
        assertEquals("synced 2, onTheWay 1, transfers 3", sync("synced", "onTheWay"));
        assertEquals("[IMG_B.jpg, image/jpeg, 100, false]", files(2));
        answer(2, "refused");
        photo("IMG_C.jpg", random(100), 3);
        // After "refused", sync pauses before sending C, and synced drops from 2 to 1.
        assertEquals("state paused, synced 1, transfers 3", sync("state", "synced"));
        assertEquals("Desk didn’t accept the photos, so photo sync is paused. Open Dragy on both devices, then resume.", message());
    }

    @Test
    public void keepsEachBatchWithin100ItemsAnd512MiB() throws Exception {
        // A quota of 0 bytes makes the server report the cloud space full.
        start("--quota-bytes", "0");
        photo("IMG_0.jpg", random(10), 0);
        File huge = new File(dir, "VID_HUGE.mp4");
        try (RandomAccessFile f = new RandomAccessFile(huge, "rw")) {
            // Exactly 512 MiB; with it next in line, the first batch is IMG_0 alone: total 1,
            // totalBytes 10.
            f.setLength(512L << 20); // sparse: it takes no room
        }
        photo(huge.getName(), null, 1);
        // i from 2 to 102 gives 101 photos, one more than a batch may hold.
        for (int i = 2; i < 103; i++) photo("IMG_" + i + ".jpg", random(10), i);
        photo("IMG_X.jpg", random(600), 103);
        photo("IMG_Y.jpg", random(600), 104);
        photo("IMG_Z.jpg", random(1001), 105);
        assertEquals("state waiting, total 1, totalBytes 10, transfers 0", sync("state", "total", "totalBytes"));
        assertEquals("Your Dragy cloud space is full. Waiting for Desk to pick up the photos already sent.", message());
        assertTrue(huge.delete());

        // The server comes back with no quota and a 1000-byte cap on a transfer; the transfer
        // counts below show how the 100-item and byte limits split the queue.
        restart("--max-transfer-bytes", "1000");
        assertEquals("message Up to date, skipped 1, transfers 5", sync("message", "skipped"));
        String counts = "";
        for (int i = 0; i < 5; i++) counts += transfer(i).getInt("fileCount") + " ";
        assertEquals("1 100 1 1 1 ", counts);
        assertEquals("[IMG_Y.jpg, image/jpeg, 600, false]", files(4));
    }

    @Test
    public void resumesAPausedUploadWithoutSendingItsSegmentsAgain() throws Exception {
        worker = Executors.newSingleThreadExecutor();
        start();
        // 5 << 20 is 5 MiB, so the upload has a segment 1 besides segment 0.
        byte[] a = random(5 << 20), b = random(1000);
        photo("IMG_A.jpg", a, 1);
        photo("IMG_B.jpg", b, 2);
        interrupt("/segments/0 ", true);
        assertEquals("paused Paused [0]", status().getString("state") + " " + message() + " " + transfer(0).getJSONArray("uploaded"));

        // The log is cleared so that only the requests made after the resume are checked.
        relay.log.clear();
        app.call("DragyPhotoSync.setPaused", "{\"paused\":false}");
        settle();
        assertEquals("Up to date", message());
        String sent = relay.log.toString();
        // The resumed run uploads segment 1 only and creates no new transfer.
        assertTrue(sent, sent.contains("/segments/1 ") && !sent.contains("/segments/0 ") && !sent.contains("POST /api/v1/transfers "));
        assertEquals(1, transfers());
        assertEquals(base64(a, b), receive(0).getString("data"));
    }

    @Test
    public void startsALostTransferAgainAndDropsChangedOrUnreadableFiles() throws Exception {
        worker = Executors.newSingleThreadExecutor();
        start();
        photo("IMG_A.jpg", random(100), 1);
        // Cancelled while held at the request for "/uploaded ", so the run stops before it
        // completes the transfer.
        interrupt("/uploaded ", false);
        assertEquals("waiting Will continue shortly", status().getString("state") + " " + message());
        // Deleting transfer.json and restarting leaves the server without a record of that
        // transfer.
        assertTrue(new File(home, "transfers/" + transfer(0).getString("id") + "/transfer.json").delete());
        restart(); // the server lost the transfer
        // The phone starts the transfer again; there is still one transfer, and it is complete.
        assertEquals("message Up to date, transfers 1", sync("message"));
        assertEquals("complete", transfer(0).getString("status"));

        photo("IMG_B.jpg", random(100), 2);
        File c = photo("IMG_C.jpg", random(100), 3);
        interrupt("/uploaded ", false);
        byte[] changed = random(100);
        long time = c.lastModified();
        Files.write(c.toPath(), changed);
        // Same size and modification time, but other bytes: the change has to be found from the
        // content.
        c.setLastModified(time); // same size and time
        sync();
        // The interrupted transfer is closed; B goes alone in transfer 2 and the changed C in
        // transfer 3.
        assertEquals("closed 4", transfer(1).getString("status") + " " + transfers());
        assertEquals("[IMG_B.jpg, image/jpeg, 100, false]", files(2));
        assertEquals(base64(changed), receive(3).getString("data"));

        File d = new File(dir, "IMG_D.jpg"), e = new File(dir, "IMG_E.jpg");
        for (File f : new File[] {d, e}) {
            // mkdirs makes the photo's path a folder, so opening it as a file fails.
            assertTrue(new File(f, "x").mkdirs()); // a folder: it can't be read
            photo(f.getName(), null, 9);
        }
        // Both unreadable files are skipped in this run.
        assertEquals(2, sync().getInt("skipped"));
        readable(e);
        sync(); // not tried again within the hour
        assertEquals(4, transfers());
        for (int run = 0; run < 2; run++) {
            age(); // an hour later: tried again, at most three times in all
            sync();
        }
        readable(d);
        age();
        // D, tried and failed three times, is not tried again even now that it is readable; E,
        // readable since, went as the fifth transfer with the 4 bytes of "fine".
        assertEquals("skipped 1, transfers 5", sync("skipped"));
        assertEquals("[IMG_E.jpg, image/jpeg, 4, false]", files(4));
    }

    static void readable(File f) throws Exception {
        // The child goes first, because File.delete removes only an empty folder.
        new File(f, "x").delete();
        f.delete();
        Files.write(f.toPath(), "fine".getBytes(UTF_8));
    }

    void age() {
        // Moves every synced row's time back 3,600,000 ms, one hour, as if that much time had
        // passed.
        PhotoSyncDatabase.getInstance(ctx).getWritableDatabase().execSQL("UPDATE synced SET at = at - 3600000");
    }

    /** Stands between the phone and the server: passes each request on, keeps its first line, and can hold one. */
    static final class Relay extends Thread {
        /**
         * Port 0 takes any free port; loopback only, with a backlog of 50.
         */
        final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        final String origin = "http://127.0.0.1:" + socket.getLocalPort();
        final List<String> log = new CopyOnWriteArrayList<>();
        final Semaphore held = new Semaphore(0), go = new Semaphore(0);
        /**
         * target is volatile because restart() changes it while pass threads read it. hold is
         * cleared by the first request that matches, so only one request is held.
         */
        volatile String target, hold;

        Relay(String target) throws IOException {
            this.target = target;
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // Each connection gets its own thread, so one held request doesn't block the others.
            // Failing to accept ends the loop; the thread is a daemon and doesn't keep the JVM
            // alive.
            while (true) {
                try {
                    Socket phone = socket.accept();
                    new Thread(() -> pass(phone)).start();
                } catch (IOException e) {
                    return;
                }
            }
        }

        /** Each request of one connection goes on over a new connection to the server, and its answer back. */
        void pass(Socket phone) {
            try (phone) {
                InputStream in = phone.getInputStream();
                // A connection may carry several requests; the loop ends when the phone closes it
                // and head returns null.
                for (String request; (request = head(in)) != null; ) {
                    byte[] body = body(in, request);
                    // The request line, e.g. "PUT /…/segments/0 HTTP/1.1", is what the log keeps
                    // and what hold is matched against.
                    String line = request.substring(0, request.indexOf('\r'));
                    log.add(line);
                    // The pass thread blocks in go.acquire until the test releases it; the request
                    // then goes on unchanged.
                    if (hold != null && line.contains(hold)) {
                        hold = null;
                        held.release();
                        go.acquire();
                    }
                    // The port is the text after the last colon of target. Each request gets a
                    // fresh server connection; the reply's body is relayed by its Content-Length
                    // only.
                    try (Socket to = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(target.replaceAll(".*:", "")))) {
                        to.getOutputStream().write(request.getBytes(ISO_8859_1));
                        to.getOutputStream().write(body);
                        String reply = head(to.getInputStream());
                        phone.getOutputStream().write(reply.getBytes(ISO_8859_1));
                        phone.getOutputStream().write(body(to.getInputStream(), reply));
                    }
                }
            } catch (Exception ignored) {
            }
        }

        static String head(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads one byte at a time so nothing past the blank line is consumed; ISO-8859-1 maps
            // each byte to one char, so writing the text back gives the same bytes.
            while (!out.toString(ISO_8859_1).endsWith("\r\n\r\n")) {
                int c = in.read();
                // The stream ending before a full head, even midway through one, gives null.
                if (c < 0) return null;
                out.write(c);
            }
            return out.toString(ISO_8859_1);
        }

        static byte[] body(InputStream in, String head) throws IOException {
            // Searches in lower case so any header case matches; a missing header gives -1 + 15 =
            // 14, and so an empty body. E.g. "Content-Length: 12\r\n" gives " 12", trimmed to 12.
            int at = head.toLowerCase().indexOf("content-length:") + 15;
            return in.readNBytes(at < 15 ? 0 : Integer.parseInt(head.substring(at, head.indexOf('\r', at)).trim()));
        }
    }
}
