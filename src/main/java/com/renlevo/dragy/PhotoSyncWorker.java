/*
 * Runs one photo sync pass as a WorkManager job. It takes the shared PhotoSyncHelper.syncLock so
 * passes never overlap, hands the work to PhotoSyncHelper.performSync, and asks WorkManager to
 * retry when the lock could not be taken. createNotification builds the ongoing progress
 * notification with a fixed id, so updates replace the same notification instead of stacking.
 */
package com.renlevo.dragy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import sync.SyncTask;

public class PhotoSyncWorker extends Worker {
    public PhotoSyncWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Waits up to 90 seconds for the lock. Interruption restores the thread's interrupt flag and
     * leaves acquired false.
     */
    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        SyncTask task = new SyncTask(this, context);

        boolean acquired = false;
        try {
            acquired =
                PhotoSyncHelper.syncLock.tryLock(90,
                    TimeUnit.SECONDS);
        } catch (
            InterruptedException exception
        ) {
            Thread.currentThread().interrupt();
        }

        if (acquired) {
            try {
                // Runtime failures are recorded as the error state shown to the user instead of
                // failing the job. The unlock in finally runs only when the lock was taken.
                PhotoSyncHelper.performSync(context.getApplicationContext(), task);
            } catch (
                RuntimeException ignored
            ) {
                PhotoSyncUtils.saveSyncState(
                    context,
                    "error",
                    "Something went wrong. Kestrel will try again later.");
            } finally {
                PhotoSyncHelper.syncLock.unlock();
            }
        }

        // Work started by the media trigger schedules the next trigger again after each run,
        // whether or not this run synced.
        if (getTags().contains("dragy-photo-sync-media-trigger"))
            PhotoSyncUtils.scheduleMediaTrigger(context, 4);

        // A run that could not get the lock retries later, unless WorkManager has already stopped
        // this worker.
        return (acquired || isStopped())
            ? Result.success()
            : Result.retry();
    }

    @Override
    public final ForegroundInfo getForegroundInfo() {
        // The initial foreground notification has no progress numbers, so max 0 makes its bar
        // indeterminate.
        return createNotification(getApplicationContext(), "Sending photos", "Preparing…", 0, 0);
    }

    public static ForegroundInfo createNotification(
        Context context, String title, String text, int progress, int max) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (
            Build.VERSION.SDK_INT >= 26 &&
            manager != null
        ) {
            // Notification channels exist from API 26, and the sync channel is only created when
            // it is not already registered.
            if (NotificationTimeHelper.getSyncChannel(manager) == null) {
                NotificationChannel channel = NotificationTimeHelper.createSyncChannel();
                NotificationTimeHelper.setSyncChannelDescription(channel);
                NotificationTimeHelper.hideBadge(channel);
                manager.createNotificationChannel(channel);
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dragy://settings/photo-sync"), context, MainActivity.class);

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same request
        // code.
        PendingIntent pendingIntent =
            PendingIntent.getActivity(
                context,
                24095,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "dragy_photo_sync");

        builder.setSmallIcon(R.drawable.ic_stat_notify);

        builder.setColor(context.getColor(R.color.dragy_blue));
        builder.setContentTitle(title);
        builder.setContentText(text);

        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

        builder.setSilent(true);
        builder.setContentIntent(pendingIntent);

        // max 0 shows an indeterminate bar; for example progress 3 with max 10 fills 30 percent.
        builder.setProgress(max, progress, max == 0);

        builder.setCategory(NotificationCompat.CATEGORY_PROGRESS);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        Notification notification = builder.build();

        boolean modern =
            Build.VERSION.SDK_INT >= 29;

        // Reusing id 24095 means each call replaces the same notification. The data-sync service
        // type is only passed on API 29 and later.
        return new ForegroundInfo(
            24095,
            notification,
            modern ? ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
    }
}
