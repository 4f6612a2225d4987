package com.renlevo.dragy;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One MediaStore image or video item, with helpers to hash its content and read it in chunks
 * through a descriptor that stays open.
 */
public final class MediaReader {
    public long mediaId;
    public String displayName;
    public long size;
    public String mimeType;
    public long dateAdded;
    public long mtime;
    public long modifiedSec;
    public boolean isVideo;
    public Context context;
    // channel + descriptor are opened on the first readChunk and stay open
    // until closeHandles.
    public FileChannel channel;
    public ParcelFileDescriptor descriptor;

    // Close the shared channel + descriptor when the caller is done with the file.
    // Harmless before first use or after a failure.
    public final void closeHandles() {
        try {
            if (channel != null) channel.close();
            if (descriptor != null) descriptor.close();
        } catch (IOException ignored) {}
        // Fields are cleared even if closing failed, so the next readChunk reopens them.
        channel = null;
        descriptor = null;
    }

    // SHA-256 of the content, encoded via Base64Codec. Also stores the measured
    // byte count in [size]; empty content is an error.
    public final String hashContent() throws IOException {
        try {
            InputStream stream = context.getContentResolver().openInputStream(contentUri());
            try {
                if (stream == null) throw new IOException("gone");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[256 * 1024];
                long total = 0;
                int read;
                // Stops at -1 from the stream; a read of 0 bytes also ends the loop.
                while ((read = stream.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                    total += read;
                }
                if (total <= 0) throw new IOException("empty");
                // size is only updated after a complete, non-empty read.
                size = total;
                return Base64Codec.encode(digest.digest());
            } finally {
                // The stream is closed on every path, including the empty and digest errors.
                if (stream != null) stream.close();
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public final byte[] readChunk(int length, long offset) throws IOException {
        if (channel == null) {
            descriptor = context.getContentResolver().openFileDescriptor(contentUri(), "r");
            if (descriptor == null) throw new IOException("gone");
            channel = new FileInputStream(descriptor.getFileDescriptor()).getChannel();
        }

        // Always returns exactly length bytes; a negative length makes allocate throw.
        ByteBuffer out = ByteBuffer.allocate(length);
        while (out.hasRemaining()) {
            // Positional read: the channel's own position does not move, so chunks can be read in
            // any order.
            int n = channel.read(out, offset);
            // Reaching end of file before length bytes are filled throws instead of returning a
            // short chunk.
            if (n < 0) throw new IOException("shorter than declared");
            offset += n;
        }
        return out.array();
    }

    // Content uri of the item. On API 29+ with ACCESS_MEDIA_LOCATION granted it
    // asks MediaStore for the original, so location metadata is kept.
    public final Uri contentUri() {
        Uri uri = ContentUris.withAppendedId(
            isVideo ? PhotoSyncUtils.mediaVideoUri() : PhotoSyncUtils.imageUri(),
            mediaId
        );
        if (Build.VERSION.SDK_INT < 29) return uri;
        // Without the permission the plain uri is returned.
        if (Build.VERSION.SDK_INT >= 29 && context.checkSelfPermission(
                android.Manifest.permission.ACCESS_MEDIA_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return uri;
        }
        // Any failure from setRequireOriginal falls back to the plain uri.
        try {
            return MediaStore.setRequireOriginal(uri);
        } catch (Exception ignored) {
            return uri;
        }
    }
}
