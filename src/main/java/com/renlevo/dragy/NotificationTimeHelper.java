/*
 * Thin static wrappers around platform calls: the photo sync and fallback notification channels,
 * job battery and storage constraints, a configuration color mode, and ISO date and UTC
 * conversions. Each method is a single call with no state.
 */
package com.renlevo.dragy;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.content.res.Configuration;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public abstract class NotificationTimeHelper {

    // NotificationChannel

    public static NotificationChannel getSyncChannel(NotificationManager manager) {
        // Returns null when the channel has not been created yet.
        return manager.getNotificationChannel("dragy_photo_sync");
    }

    public static NotificationChannel createSyncChannel() {
        // Low importance, so the channel shows without sound. The id must match getSyncChannel.
        return new NotificationChannel("dragy_photo_sync", "Photo sync", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setSyncChannelDescription(NotificationChannel channel) {
        // The description is what the system shows for this channel in its notification settings.
        channel.setDescription("Shown while new photos and videos are sent to your computer");
    }

    public static void hideBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }

    public static NotificationChannel getFallbackChannel(NotificationManager manager) {
        return manager.getNotificationChannel("fcm_fallback_notification_channel");
    }

    public static NotificationChannel createFallbackChannel(String name) {
        // The id must match getFallbackChannel.
        return new NotificationChannel("fcm_fallback_notification_channel", name, NotificationManager.IMPORTANCE_DEFAULT);
    }


    // JobInfo.Builder

    public static void requireBatteryNotLow(JobInfo.Builder builder, boolean required) {
        // When required, the job waits until the battery is not low.
        builder.setRequiresBatteryNotLow(required);
    }

    public static void requireStorageNotLow(JobInfo.Builder builder, boolean required) {
        builder.setRequiresStorageNotLow(required);
    }


    // Configuration

    public static void setColorMode(Configuration config, int mode) {
        // colorMode is a bit field of Configuration.COLOR_MODE_* values; this assignment replaces
        // all of it.
        config.colorMode = mode;
    }


    // DateTimes

    public static String formatIsoDate(LocalDateTime dateTime) {
        // Formats year-month-day with zero padding and drops the time.
        return dateTime.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public static OffsetDateTime toUtcOffsetDateTime(Instant instant) {
        // Same instant, expressed with offset +00:00.
        return instant.atOffset(ZoneOffset.UTC);
    }
}
