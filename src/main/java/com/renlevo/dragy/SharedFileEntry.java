/*
 * One shared file: a uri region at offset and length, or a local copy in file.
 */
package com.renlevo.dragy;

import android.net.Uri;

import java.io.File;

public final class SharedFileEntry {
    public Uri uri;
    public String name;
    public String mimeType;
    public long offset;
    public long length;
    public long lastModified;
    public File file;
}
