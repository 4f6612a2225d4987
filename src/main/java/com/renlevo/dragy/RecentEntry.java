/*
 * An immutable record of one transfer, stored by ShareState in its recent list.
 */
package com.renlevo.dragy;

// One recent transfer. Text fields are cleaned and capped on construction.
public final class RecentEntry {
    public final boolean incoming;
    public final String title;
    public final String peer;
    public final String state;
    public final String status;
    public final long createdAt;

    /**
     * Caps in characters are title 120, peer 80, state 32 and status 80. truncate turns a null
     * value into an empty string.
     */
    public RecentEntry(boolean incoming, String title, String peer, String state, String status, long createdAt) {
        this.incoming = incoming;
        this.title = TextUtil.truncate(title, 120);
        this.peer = TextUtil.truncate(peer, 80);
        this.state = TextUtil.truncate(state, 32);
        this.status = TextUtil.truncate(status, 80);
        this.createdAt = createdAt;
    }
}
