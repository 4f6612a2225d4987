package com.renlevo.dragy;

import android.content.Context;

import sync.ApiClient;
import sync.SyncTask;

// Checked during a sync run: stops once the worker is stopped, and at most every
// 15 seconds re-reads the config; once syncing is no longer allowed, [blocked]
// stays set for the rest of the run.
public final class SyncCondition {
    public final SyncBatch batch;
    public final Context context;
    public final int batchSize;
    public final long[] uploadedBytes;
    public final SyncTask workerRef;
    public final String label;
    public final ApiClient client;
    public final SyncSettings settings;
    /**
     * One-element arrays, so these values are shared with whoever built this condition and persist
     * across calls.
     */
    public final long[] lastChecked;
    public final boolean[] blocked;

    public SyncCondition(SyncBatch batch, Context context, int batchSize, long[] uploadedBytes, SyncTask workerRef, String label, ApiClient client, SyncSettings settings, long[] lastChecked, boolean[] blocked) {
        this.batch = batch;
        this.context = context;
        this.batchSize = batchSize;
        this.uploadedBytes = uploadedBytes;
        this.workerRef = workerRef;
        this.label = label;
        this.client = client;
        this.settings = settings;
        this.lastChecked = lastChecked;
        this.blocked = blocked;
    }

    public final boolean shouldStop() {
        // A stopped worker ends the run at once, before any config read.
        if (workerRef.worker.isStopped()) return true;
        long now = System.currentTimeMillis();
        // With lastChecked starting at 0 the first call always polls.
        boolean poll = now - lastChecked[0] > 15 * 1000L;
        if (poll) {
            lastChecked[0] = now;
            SyncSettings cfg = PhotoSyncUtils.loadConfig(context);
            // a missing, disabled or paused config blocks the rest of the run
            if (cfg == null || !cfg.enabled || cfg.paused) return blocked[0] = true;
            // Nothing here clears blocked[0] again, so a later allowed check does not resume the
            // run.
            if (!PhotoSyncHelper.shouldSyncNow(context, cfg, false)) blocked[0] = true;
        }
        return blocked[0];
    }
}
