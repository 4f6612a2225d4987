/*
 * prepareSharedFile turns a content uri into a SharedFileEntry, or returns null for uris served by
 * this app or resolving into its own data directories. readRange later serves byte chunks of that
 * entry, looked up by session key and item index. A regular file with a known span is read in
 * place through a handle kept in openFiles. Any other source is copied to share-in/<session
 * key>/<index>. When a handle has been evicted, readRange reopens the uri or the copy and caches
 * the new handle. deleteSession and clearCache delete the copies, but only deleteSession closes
 * cached handles.
 */
package com.renlevo.dragy;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Access to shared content uris: open descriptors are kept in an LRU cache, and files that
 * can't be read at an offset are copied into {@code cacheDir/share-in}.
 */
public final class ContentFileCache {

    /**
     * Cap on handles kept in openFiles; cacheOpenFile closes the least recently used ones beyond
     * it.
     */
    private static final int MAX_OPEN_FILES = 16;
    /**
     * Each read from the source during a copy fills up to 256 KiB.
     */
    private static final int COPY_BUFFER = 256 * 1024;
    /**
     * During a copy, free space is rechecked once more than this many bytes have been written
     * since the last check.
     */
    private static final long SPACE_CHECK_BYTES = 8 * 1024 * 1024;
    /**
     * A copy is aborted when usable space minus the next chunk would fall below this floor.
     */
    private static final long MIN_FREE_BYTES = 256 * 1024 * 1024;

    public final Context context;
    /**
     * Sessions by their key; readRange finds a session here and fails with "gone" when the key is
     * absent.
     */
    public final LinkedHashMap<String, ShareSession> sessions = new LinkedHashMap<>();
    /**
     * Access order is on, so get and put move an entry to the end and iteration starts at the
     * least recently used one. Keys compare by identity, because SharedFileEntry does not override
     * equals or hashCode.
     */
    public final LinkedHashMap<SharedFileEntry, OpenFileHandle> openFiles =
            new LinkedHashMap<>(MAX_OPEN_FILES, 0.75f, true);
    public final SecureRandom random = new SecureRandom();

    public ContentFileCache(Context context) {
        // Stores the application context, which outlives any activity passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Whether the descriptor (by its link in {@code /proc/self/fd}) points to a file in the data
     * directories of package {@code packageName}.
     */
    public static boolean isPathInPackage(AssetFileDescriptor afd, String packageName) {
        try {
            // The kernel's link for the descriptor gives the real path. Any error reading it
            // counts as not in the package.
            String target = Os.readlink("/proc/self/fd/" + afd.getParcelFileDescriptor().getFd());
            return FileNameUtils.isUnderStorageDir(target, packageName);
        } catch (ErrnoException | RuntimeException e) {
            return false;
        }
    }

    /**
     * Goes only one level deep: files in each session directory, then the directory. Handles in
     * openFiles are left open.
     */
    public void clearCache() {
        File[] sessionDirs = new File(context.getCacheDir(), "share-in").listFiles();
        if (sessionDirs == null) return;
        for (File sessionDir : sessionDirs) {
            File[] files = sessionDir.listFiles();
            if (files != null) {
                for (File file : files) file.delete();
            }
            sessionDir.delete();
        }
    }

    /**
     * Each item's cached handle is closed before its copy is deleted. The directory delete
     * succeeds only once it is empty, and the key is not removed from sessions.
     */
    public void deleteSession(ShareSession session) {
        for (SharedFileEntry item : session.items) {
            OpenFileHandle cached = openFiles.remove(item);
            if (cached != null) cached.close();
            if (item.file != null) item.file.delete();
        }
        new File(new File(context.getCacheDir(), "share-in"), session.key).delete();
    }

    /**
     * Returns at most requested bytes from the item at index, counted from requestedOffset inside
     * the item's region. It returns fewer bytes at the end of the region, or if the file ends
     * early. It fails with "gone" for an unknown session, an index out of range, or a uri that can
     * no longer be opened.
     */
    public byte[] readRange(int index, int requested, long requestedOffset, String sessionKey)
            throws IOException {
        ShareSession session = sessions.get(sessionKey);
        if (session == null || index < 0 || index >= session.items.size())
            throw new IOException("gone");
        SharedFileEntry entry = session.items.get(index);
        // Checked before opening anything: length is at most 1 MiB, and an offset equal to the
        // length is allowed and yields an empty array.
        if (!FileNameUtils.isValidRange(entry.length, requestedOffset, requested)) throw new IOException("bad range");
        FileChannel input;
        // The lookup also makes this entry the most recently used.
        OpenFileHandle cached = openFiles.get(entry);
        if (cached != null) {
            input = cached.channel;
        } else {
            cached = new OpenFileHandle();
            try {
                // Copied entries reopen their local file; in-place entries reopen the uri.
                if (entry.file != null) {
                    cached.stream = new FileInputStream(entry.file);
                } else {
                    try {
                        cached.descriptor = context.getContentResolver()
                                .openAssetFileDescriptor(entry.uri, "r");
                    } catch (RuntimeException e) {
                        throw new IOException(e);
                    }
                    // A reopened descriptor that now resolves into this app's data directories is
                    // refused, as in prepareSharedFile.
                    if (cached.descriptor == null
                            || isPathInPackage(cached.descriptor, context.getPackageName()))
                        throw new IOException("gone");
                    cached.stream = new FileInputStream(cached.descriptor.getFileDescriptor());
                }
                cached.channel = cached.stream.getChannel();
            } catch (Throwable t) {
                cached.close();
                throw t;
            }
            cacheOpenFile(entry, cached);
            input = cached.channel;
        }
        long relative = requestedOffset;
        long baseOffset = entry.offset;
        long regionLength = entry.length;
        if (!FileNameUtils.isValidRange(regionLength, relative, requested) || baseOffset < 0)
            throw new IOException("bad range");
        // Clamped to the region. With length 1000, offset 900 and requested 500, toRead is 100.
        int toRead = (int) Math.min(requested, regionLength - relative);
        if (toRead == 0) return new byte[0];
        ByteBuffer buffer = ByteBuffer.allocate(toRead);
        // The positional read leaves the channel position alone, so a cached channel needs no
        // seek. With entry offset 4096 and relative 900, reading starts at 4996.
        long pos = baseOffset + relative;
        while (buffer.hasRemaining()) {
            int read = input.read(buffer, pos);
            // A negative count means end of file, so the result is shorter than toRead.
            if (read < 0) break;
            pos += read;
        }
        int filled = buffer.position();
        // A full buffer's array is returned directly; a short read is trimmed to the bytes filled.
        if (filled == toRead) return buffer.array();
        return Arrays.copyOf(buffer.array(), filled);
    }

    public SharedFileEntry prepareSharedFile(ShareSession session, Uri source, String offeredMime, int index)
            throws IOException {
        String pkg = context.getPackageName();

        // Any value other than null means refuse. It stays "scheme" unless the uri is content with
        // a non-empty authority.
        String refusal = "scheme";
        if ("content".equalsIgnoreCase(source.getScheme())
                && !FileNameUtils.getAfterLastAt(source.getAuthority()).isEmpty()) {
            String auth = FileNameUtils.getAfterLastAt(source.getAuthority());
            String norm = auth.toLowerCase(Locale.ROOT);
            String self = pkg == null ? "" : pkg.toLowerCase(Locale.ROOT);
            // Own when the package name is empty, or the authority equals it or starts with it
            // plus a dot. For example, package com.renlevo.dragy with authority
            // com.renlevo.dragy.provider gives "own".
            refusal = self.isEmpty() || norm.equals(self) || norm.startsWith(self + ".") ? "own" : null;
        }
        if (refusal == null) {
            // Also catches a provider of this package registered under an unrelated authority.
            ProviderInfo pi = context.getPackageManager()
                    .resolveContentProvider(FileNameUtils.getAfterLastAt(source.getAuthority()), 0);
            if (pi != null && pkg.equals(pi.packageName)) refusal = "own";
        }
        if (refusal != null) return null;

        ContentResolver resolver = context.getContentResolver();
        String displayName = null;
        // The name comes from the provider's OpenableColumns row. Provider errors are ignored, and
        // a missing or blank name falls back to the last path segment.
        try {
            try (Cursor cursor = resolver.query(
                    source, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (column >= 0) displayName = cursor.getString(column);
                }
            }
        } catch (RuntimeException ignored) {
        }
        if (displayName == null || displayName.trim().isEmpty())
            displayName = source.getLastPathSegment();
        AssetFileDescriptor afd = null;
        String selectedMime = null;
        try {
            // If a plain open fails, the first advertised stream type is opened as a typed
            // descriptor, and that type replaces resolver.getType when choosing the MIME type.
            afd = resolver.openAssetFileDescriptor(source, "r");
        } catch (FileNotFoundException firstError) {
            String[] types = resolver.getStreamTypes(source, "*/*");
            if (types == null || types.length == 0) throw firstError;
            selectedMime = types[0];
            afd = resolver.openTypedAssetFileDescriptor(source, selectedMime, null);
        }
        if (afd == null) throw new FileNotFoundException("gone");
        OpenFileHandle handle = new OpenFileHandle();
        handle.descriptor = afd;

        // Handle stays open only when it has been put into the open-file cache.
        boolean retained = false;
        try {
            FileDescriptor fd = afd.getFileDescriptor();
            // fstat supplies the file type and size used to decide between reading in place and
            // copying.
            StructStat stat = Os.fstat(fd);
            // Returns null when the opened file lies in this app's data; the finally block closes
            // the descriptor.
            if (isPathInPackage(afd, pkg)) return null;

            String mime = FileNameUtils.chooseMimeType(
                    selectedMime != null ? selectedMime : resolver.getType(source), offeredMime);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);

            SharedFileEntry out = new SharedFileEntry();
            out.name = FileNameUtils.buildSafeFileName(index, displayName, extension);
            out.mimeType = mime;

            long start = afd.getStartOffset();
            long declared = afd.getDeclaredLength();
            boolean regular = OsConstants.S_ISREG(stat.st_mode);
            // Uses the declared length when known, otherwise size minus start, and -1 for
            // non-regular files such as pipes. With size 10000, start 2000 and declared -1, it is
            // 8000.
            long fileLength = regular ? (declared >= 0 ? declared : stat.st_size - start) : -1;
            // Only a region lying wholly inside a regular file is read in place; everything else
            // is copied.
            boolean stable = regular
                    && start >= 0 && fileLength >= 0 && start + fileLength <= stat.st_size;
            if (stable) {
                out.uri = source;
                out.offset = start;
                out.length = fileLength;
                // st_mtime is in seconds, so it is scaled to milliseconds. Zero or below falls
                // back to the current time.
                out.lastModified = stat.st_mtime > 0 ? stat.st_mtime * 1000 : System.currentTimeMillis();
                // The stream and channel wrap the same descriptor. Ownership passes to openFiles,
                // so retained keeps the finally block from closing it.
                handle.stream = new FileInputStream(fd);
                handle.channel = handle.stream.getChannel();
                cacheOpenFile(out, handle);
                retained = true;
                return out;
            }

            File sessionDir = new File(new File(context.getCacheDir(), "share-in"), session.key);
            if (!sessionDir.isDirectory() && !sessionDir.mkdirs()) throw new IOException("cache");
            // The copy is named by item index, so preparing the same index again overwrites it.
            File tmp = new File(sessionDir, Integer.toString(index));
            boolean complete = false;
            try (java.io.InputStream in = afd.createInputStream();
                 java.io.FileOutputStream writer = new java.io.FileOutputStream(tmp)) {
                byte[] buffer = new byte[COPY_BUFFER];
                long size = 0, nextSpaceCheck = 0;
                for (int read; (read = in.read(buffer)) >= 0; ) {
                    if (read == 0) continue;
                    // nextSpaceCheck starts at 0, so the first chunk is checked. With 256 KiB
                    // reads, checks then happen at 0, about 8 MiB, about 16 MiB, and so on.
                    if (size >= nextSpaceCheck) {
                        if (sessionDir.getUsableSpace() - read < MIN_FREE_BYTES)
                            throw new IOException("no space");
                        nextSpaceCheck = size + SPACE_CHECK_BYTES;
                    }
                    writer.write(buffer, 0, read);
                    size += read;
                }
                out.length = size;
                complete = true;
            } finally {
                // An incomplete copy, including one stopped for lack of space, is deleted.
                if (!complete) tmp.delete();
            }
            out.file = tmp;
            // Copies start at offset 0 and keep uri null, which is how readRange knows to open
            // file.
            out.offset = 0;
            out.lastModified = System.currentTimeMillis();
            return out;
        } catch (ErrnoException e) {
            throw new IOException(e);
        } finally {
            // For copied entries, this closes the source descriptor once the copy ends.
            if (!retained) handle.close();
        }
    }

    /** Puts the handle in the LRU cache and closes the least recently used ones, except the one just added. */
    public void cacheOpenFile(SharedFileEntry entry, OpenFileHandle handle) {
        openFiles.put(entry, handle);
        Iterator<Map.Entry<SharedFileEntry, OpenFileHandle>> iterator = openFiles.entrySet().iterator();
        // Walks from the least recently used entry, skipping the one just added, until at most 16
        // remain. With 17 entries, only the oldest other handle is closed and removed.
        while (openFiles.size() > MAX_OPEN_FILES && iterator.hasNext()) {
            Map.Entry<SharedFileEntry, OpenFileHandle> coldest = iterator.next();
            if (coldest.getKey() == entry) continue;
            coldest.getValue().close();
            iterator.remove();
        }
    }
}
