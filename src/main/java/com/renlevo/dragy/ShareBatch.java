/*
 * Mutable holder for one incoming share: subject, text, MIME type, over, and file uris.
 */
package com.renlevo.dragy;

import android.net.Uri;

import java.util.ArrayList;

public final class ShareBatch {
    public String subject;
    public String text;
    public String mimeType;
    public int over;
    public final ArrayList<Uri> files = new ArrayList<>();
}
