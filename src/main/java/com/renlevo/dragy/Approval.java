package com.renlevo.dragy;

// One pending approval. Text fields are cleaned and capped on construction.
public final class Approval {
    public final String approvalId;
    public final String from;
    public final String summary;
    public final long createdAt;

    public Approval(String approvalId, String from, String summary, long createdAt) {
        // The id is stored as given; only from and summary are cleaned, capped at 80 and 160.
        this.approvalId = approvalId;
        this.from = TextUtil.truncate(from, 80);
        this.summary = TextUtil.truncate(summary, 160);
        this.createdAt = createdAt;
    }
}
