package sync;

import android.content.Context;

import com.renlevo.dragy.PhotoSyncWorker;

// The running sync: its worker, and the progress notification it keeps up to date.
public final class SyncTask {
    public final PhotoSyncWorker worker;
    public final Context context;

    public SyncTask(PhotoSyncWorker worker, Context context) {
        this.worker = worker;
        this.context = context;
    }

    /** Shows percent (0 to 100) of the batch sent in the worker's foreground notification. */
    public void updateNotification(int percent, String title, String text) {
        worker.setForegroundAsync(PhotoSyncWorker.createNotification(context, title, text, percent, 100));
    }
}
