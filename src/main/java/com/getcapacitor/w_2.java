/*
 * Runnable that evaluates a fixed JavaScript string in a WebView and ignores the result, since no
 * callback is passed.
 */
package com.getcapacitor;

import android.webkit.WebView;

public final class w_2 implements Runnable {

    public final WebView b;
    public final String c;

    public w_2(WebView webView, String javascript) {
        this.b = webView;
        this.c = javascript;
    }

    @Override
    public final void run() {
        final String javascript = this.c;
        b.evaluateJavascript(javascript, null);
    }
}
