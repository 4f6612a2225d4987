/*
 * Holds the descriptor, stream and channel opened for one shared file. close releases the channel
 * first and the descriptor last, ignoring errors, so it works on partly filled handles.
 */
package com.renlevo.dragy;

import android.content.res.AssetFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class OpenFileHandle {

    public AssetFileDescriptor descriptor;
    public FileInputStream stream;
    public FileChannel channel;

    public void close() {
        try {
            if (channel != null) channel.close();
        } catch (IOException ignored) {
        }
        try {
            if (stream != null) stream.close();
        } catch (IOException ignored) {
        }
        try {
            if (descriptor != null) descriptor.close();
        } catch (IOException ignored) {
        }
    }
}
