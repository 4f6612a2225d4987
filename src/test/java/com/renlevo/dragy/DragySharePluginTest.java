/*
 * Robolectric tests of the share-intake plugin that the page reaches through Page.call.
 * SharingAppProvider, registered under two authorities, plays another app that serves files, and a
 * share intent starts the page. The tests then check DragyShare.take, read and release, the share
 * event, which URIs are refused or skipped, cache copies for streamed files, and the limits on
 * sessions and open descriptors. The helpers build intents and raw JSON calls, and they count the
 * page's events and this process's descriptors on the test folder.
 */
package com.renlevo.dragy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import phone.Page;
import phone.SharingAppProvider;

@RunWith(RobolectricTestRunner.class)
public class DragySharePluginTest {
    /**
     * These are the two authorities the other app serves. The stream test expects files from
     * STREAM to be copied into the cache and files from FILES to be read in place.
     */
    private static final String FILES = "com.example.gallery.files", STREAM = "com.example.gallery.stream";
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void otherApp() {
        // Registers the provider once for each authority under another app's package name, so
        // shares look like they come from outside this app.
        for (String authority : new String[]{FILES, STREAM}) {
            ProviderInfo info = new ProviderInfo();
            info.authority = authority;
            info.packageName = "com.example.gallery";
            Robolectric.buildContentProvider(SharingAppProvider.class).create(info);
        }
    }

    private static byte[] bytes(int size) {
        byte[] data = new byte[size];
        // Random content makes a byte-for-byte comparison show that a read came from the right
        // offset.
        new Random().nextBytes(data);
        return data;
    }

    /** A file the other app serves (in the test's folder unless the name is absolute). */
    private Uri put(String authority, String name, byte[] data) throws Exception {
        File file = name.startsWith("/") ? new File(name) : new File(dir.getRoot(), name);
        // Creates the parent folders first, so nested and absolute names can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return SharingAppProvider.uriFor(authority, file);
    }

    private static Intent share(Uri... uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    private static JSONObject read(Page app, String id, Object index, Object offset, Object length) throws Exception {
        // Built by joining strings rather than with JSONObject, so raw values such as 1.5 or a
        // quoted "0" reach the plugin exactly as written; a null id leaves the key out.
        return app.call("DragyShare.read", "{" + (id == null ? "" : "\"id\":\"" + id + "\",")
            + "\"index\":" + index + ",\"offset\":" + offset + ",\"length\":" + length + "}");
    }

    private static JSONObject take(Page app) throws Exception {
        return app.call("DragyShare.take", "{}");
    }

    private static byte[] data(JSONObject answer) throws Exception {
        return Base64.getDecoder().decode(answer.getString("data"));
    }

    private static String item(JSONObject o) throws Exception {
        // Gives one line per item, for example "0 photo.jpg 5000 image/jpeg".
        return o.getInt("index") + " " + o.getString("name") + " " + o.getLong("size") + " " + o.getString("type");
    }

    /** Events at the page's share listener (its first call) since it was answered. */
    private static long events(Page app) {
        // Matches on the callbackId text, so each script sent to that callback counts once.
        return app.scripts.stream().filter(script -> script.contains("\"callbackId\":\"c1\"")).count();
    }

    /** Descriptors this process holds on the shared files, as the kernel lists them. */
    private long openFiles() throws Exception {
        long n = 0;
        // Each /proc/self/fd entry links to an open file. Resolving it with getCanonicalPath and
        // matching the test folder counts only the descriptors on shared files, which works only
        // on Linux.
        for (File fd : new File("/proc/self/fd").listFiles()) if (fd.getCanonicalPath().startsWith(dir.getRoot().getCanonicalPath())) n++;
        return n;
    }

    @Test
    public void thePageTakesReadsAndReleasesWhatAnotherAppShares() throws Exception {
        byte[] photo = bytes(5000);
        Uri a = put(FILES, "photo.jpg", photo), b = put(FILES, "doc.pdf", bytes(300));
        // The clip lists the same two URIs in the other order, yet take still gives two items, in
        // stream order.
        ClipData clip = ClipData.newRawUri("", b);
        clip.addItem(new ClipData.Item(a));
        Intent send = share(a, b).putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_SUBJECT, "Trip");
        send.setClipData(clip);
        Page app = Page.start(send);
        assertEquals("{}", app.call("DragyShare.addListener", "{\"eventName\":\"share\"}").toString());

        JSONObject got = take(app);
        JSONArray items = got.getJSONArray("items");
        assertEquals(2, items.length());
        assertEquals("0 photo.jpg 5000 image/jpeg", item(items.getJSONObject(0)));
        assertEquals("1 doc.pdf 300 application/pdf", item(items.getJSONObject(1)));
        // mtime is the file's time cut to whole seconds; for example, 1234567 ms gives 1234000.
        assertEquals(new File(a.getPath()).lastModified() / 1000 * 1000, items.getJSONObject(0).getLong("mtime"));
        // skipped, refused and over are all 0, since both files are readable and belong to the
        // other app.
        assertEquals("look 0 0 0 Trip", got.getString("text") + " " + got.get("skipped") + " "
            + got.get("refused") + " " + got.get("over") + " " + got.get("subject"));
        String id = got.getString("id");
        // Offset 4096 with length 4096 on a 5000-byte file returns only the last 904 bytes.
        assertArrayEquals(Arrays.copyOfRange(photo, 4096, 5000), data(read(app, id, 0, 4096, 4096)));
        // A second take returns {}, so each share is handed out once.
        assertEquals("{}", take(app).toString());

        app.call("DragyShare.release", "{\"id\":\"" + id + "\"}");
        // After release, the session id no longer reads.
        assertEquals("unreadable", read(app, id, 0, 0, 1).optString("error"));
    }

    @Test
    public void aShareMakesOneEventAndIsNotTakenFromRecentsOrSavedState() throws Exception {
        Uri notes = put(FILES, "notes", bytes(5));
        Page app = Page.start(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, notes));
        app.call("DragyShare.addListener", "{\"eventName\":\"share\"}");
        // One file: the share's own type names it when the other app gives none.
        assertEquals("0 notes.txt 5 text/plain", item(take(app).getJSONArray("items").getJSONObject(0)));
        // The share that started the page is taken rather than sent as an event, so the listener
        // has seen none.
        assertEquals(0, events(app));

        // A share that arrives while the page runs fires one event. A subject on its own makes a
        // share with no items, no id and no text.
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_SUBJECT, "Hi"));
        app.idle();
        assertEquals(1, events(app));
        JSONObject got = take(app);
        assertEquals("Hi 0", got.getString("subject") + " " + got.getJSONArray("items").length());
        assertFalse(got.has("id") || got.has("text"));

        // Neither a blank text nor a share reopened from recents counts: no event fires, and take
        // stays empty.
        app.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, " "));
        app.controller.newIntent(share(notes).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        app.idle();
        assertEquals(1, events(app));
        assertEquals("{}", take(app).toString());
        // Recreating the activity does not bring the taken share back from saved state either.
        assertEquals("{}", take(app.recreate()).toString());
    }

    @Test
    public void takeKeepsAHundredFilesAndRefusesThisAppsOwn() throws Exception {
        // ':', '*' and '?' are replaced by '_' in the name shown.
        Uri good = put(FILES, "a:b*c?.txt", bytes(2));
        // Another app hands back a file from this app's own external folder.
        Uri ownData = put(FILES, Page.context().getExternalFilesDir(null) + "/key", bytes(10));
        ArrayList<Uri> streams = new ArrayList<>(Arrays.asList(Uri.parse("content://com.renlevo.dragy.files/x"),
            ownData, Uri.fromFile(dir.newFile()), good));
        while (streams.size() < 100) streams.add(SharingAppProvider.uriFor(FILES, new File(dir.getRoot(), "gone" + streams.size())));
        // The clip repeats the good file and adds two more URIs beyond the hundred streams.
        ClipData clip = ClipData.newRawUri("", good);
        clip.addItem(new ClipData.Item(SharingAppProvider.uriFor(FILES, new File("/over/1"))));
        clip.addItem(new ClipData.Item(SharingAppProvider.uriFor(FILES, new File("/over/2"))));
        Intent send = share(streams.toArray(new Uri[0]));
        send.setClipData(clip);

        JSONObject got = take(Page.start(send));
        // Of the 100 streams, only the good file becomes an item.
        assertEquals(1, got.getJSONArray("items").length());
        assertEquals("0 a_b_c_.txt 2 text/plain", item(got.getJSONArray("items").getJSONObject(0)));
        // The first three streams are the refused ones, and the 96 missing files count as skipped:
        // 100 - 4 = 96.
        assertEquals(3, got.getInt("refused"));
        assertEquals(streams.size() - 4, got.getInt("skipped"));
        // The clip's two extra URIs count as over; the good file it repeats does not.
        assertEquals(clip.getItemCount() - 1, got.getInt("over"));
    }

    @Test
    public void aStreamIsCopiedIntoTheCacheAndASeekableFileReadInPlace() throws Exception {
        // More than a pipe holds and than one copy buffer.
        byte[] video = bytes(300_000);
        // The video comes from STREAM and the photo from FILES.
        Page app = Page.start(share(put(STREAM, "clip.mp4", video), put(FILES, "photo.jpg", bytes(10))));
        JSONObject got = take(app);
        String id = got.getString("id");
        assertEquals("0 clip.mp4 300000 video/mp4", item(got.getJSONArray("items").getJSONObject(0)));
        // Copies go under cache/share-in/<id>, each named by its item index.
        File copies = new File(Page.context().getCacheDir(), "share-in/" + id);
        // Only item 0 was copied, because the photo is read where it lies.
        assertArrayEquals(new String[]{"0"}, copies.list());
        // Reading from 262144 with the largest length, 1048576, returns the remaining 300000 -
        // 262144 = 37856 bytes.
        assertArrayEquals(Arrays.copyOfRange(video, 262144, video.length), data(read(app, id, 0, 262144, 1048576)));

        app.call("DragyShare.release", "{\"id\":\"" + id + "\"}");
        // release deletes the session's copy folder.
        assertFalse(copies.exists());
    }

    @Test
    public void readAnswersOnlyAWellFormedRangeOfAKnownSession() throws Exception {
        byte[] photo = bytes(5000);
        Page app = Page.start(share(put(FILES, "photo.jpg", photo)));
        String id = take(app).getString("id");
        // A read at an offset equal to the size gives empty data, not an error.
        assertEquals(0, data(read(app, id, 0, 5000, 10)).length);
        // A length of up to 1048576 is accepted and cut down to the single byte left.
        assertArrayEquals(Arrays.copyOfRange(photo, 4999, 5000), data(read(app, id, 0, 4999, 1048576)));
        // Each row is id, index, offset and length. All are malformed: no id, a 65-character id,
        // index 100 or -1, an offset that is negative, fractional or a string, or a length over
        // 1048576.
        for (Object[] bad : new Object[][]{{null, 0, 0, 1}, {"x".repeat(65), 0, 0, 1}, {id, 100, 0, 1}, {id, -1, 0, 1},
                {id, 0, -1, 1}, {id, 0, 1.5, 1}, {id, 0, "\"0\"", 1}, {id, 0, 0, 1048577}}) {
            assertEquals("invalid read", read(app, (String) bad[0], bad[1], bad[2], bad[3]).optString("error"));
        }
        // These are well-formed but cannot be served: an offset past the end (5001), an item index
        // the session lacks, or an unknown id all give "unreadable".
        for (Object[] gone : new Object[][]{{id, 0, 5001}, {id, 1, 0}, {"nope", 0, 0}}) {
            assertEquals("unreadable", read(app, (String) gone[0], gone[1], gone[2], 1).optString("error"));
        }
        // release without an id is rejected.
        assertEquals("invalid id", app.call("DragyShare.release", "{}").optString("error"));
    }

    @Test
    public void eightSessionsAndSixteenOpenFilesStayAndAllIsClearedOnLoadAndDestroy() throws Exception {
        // A cache folder left from an earlier run must be gone once the plugin loads.
        File stale = new File(Page.context().getCacheDir(), "share-in/old/0");
        stale.getParentFile().mkdirs();
        Files.write(stale.toPath(), bytes(10));
        Uri[] many = new Uri[17];
        byte[] first = bytes(100);
        // 17 files are shared, and the first keeps its content for a later comparison.
        for (int i = 0; i < many.length; i++) many[i] = put(FILES, "f" + i, i == 0 ? first : bytes(100));
        Page app = Page.start(share(many));
        String oldest = take(app).getString("id");
        assertFalse(stale.getParentFile().exists());
        // For 17 files, at most 16 descriptors stay open at once.
        assertEquals(16, openFiles());
        // The first file, closed for the seventeenth, opens again.
        assertArrayEquals(first, data(read(app, oldest, 0, 0, 100)));
        assertEquals(16, openFiles());

        // Ends up as the id of the first of the eight later shares.
        String second = null;
        for (int i = 0; i < 8; i++) {
            app.controller.newIntent(share(many[i]));
            String id = take(app).getString("id");
            if (second == null) second = id;
        }
        // Eight new sessions push out the oldest, so at most eight are kept, and the next one
        // still reads.
        assertEquals("unreadable", read(app, oldest, 0, 0, 1).optString("error"));
        assertArrayEquals(first, data(read(app, second, 0, 0, 100)));
        // Eight sessions of one file each leave eight descriptors open.
        assertEquals(8, openFiles());

        app.controller.pause().stop().destroy();
        // Closing may finish after destroy returns, so the count is polled for up to ten seconds
        // before the check.
        for (long end = System.currentTimeMillis() + 10_000; openFiles() > 0 && System.currentTimeMillis() < end; ) Thread.sleep(10);
        assertEquals(0, openFiles());
    }
}
