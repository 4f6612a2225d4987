/*
 * A mutable holder for one upload's file name, type, byte size and video flag.
 */
package com.renlevo.dragy;

public final class PendingUpload {
    public String fileName;
    public String mimeType;
    public int sizeBytes;
    public boolean isVideo;
}
