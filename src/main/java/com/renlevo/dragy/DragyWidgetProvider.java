/*
 * Draws the home-screen widget from the stored snapshot. onUpdate, option changes and
 * updateAllWidgets all lead into updateWidgets. It loads the snapshot once, derives a row budget
 * from each widget's reported height and installs a RemoteViews built for that budget.
 * buildRemoteViews first hides every row and section label, then shows one of four views: a
 * sign-in prompt, a paused banner, an empty-state message, or up to three approval rows and three
 * recent rows within the budget. Each row slot's click targets use their own request-code range
 * (9100+, 9200+, 9300+, 9400+ plus the row index).
 */
package com.renlevo.dragy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class DragyWidgetProvider extends AppWidgetProvider {
    /**
     * Six is the three approval slots plus the three recent slots.
     */
    private static final int MAX_ROWS = 6;

    // Row containers plus their text and quick-action ids, indexed by row
    // position. There are three slots per section.
    public static final int[] apprRowIds = {R.id.appr_row_0, R.id.appr_row_1, R.id.appr_row_2};
    /**
     * Index i in each of these arrays addresses row slot i, so the loops below must stay under
     * length 3.
     */
    public static final int[] apprFromIds = {R.id.appr_from_0, R.id.appr_from_1, R.id.appr_from_2};
    public static final int[] apprSumIds = {R.id.appr_sum_0, R.id.appr_sum_1, R.id.appr_sum_2};
    public static final int[] apprOkIds = {R.id.appr_ok_0, R.id.appr_ok_1, R.id.appr_ok_2};
    public static final int[] apprDenyIds = {R.id.appr_deny_0, R.id.appr_deny_1, R.id.appr_deny_2};
    public static final int[] recRowIds = {R.id.rec_row_0, R.id.rec_row_1, R.id.rec_row_2};
    public static final int[] recDirIds = {R.id.rec_dir_0, R.id.rec_dir_1, R.id.rec_dir_2};
    public static final int[] recTitleIds = {R.id.rec_title_0, R.id.rec_title_1, R.id.rec_title_2};
    public static final int[] recStatusIds = {R.id.rec_status_0, R.id.rec_status_1, R.id.rec_status_2};

    @Override
    public final void onUpdate(Context context, AppWidgetManager awm, int[] ids) {
        updateWidgets(context, awm, ids);
    }

    @Override
    public final void onAppWidgetOptionsChanged(Context context, AppWidgetManager awm, int appWidgetId, Bundle newOptions) {
        updateWidgets(context, awm, new int[]{appWidgetId});
    }

    /** Refresh every placed widget from the current snapshot. */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        if (awm == null) return;
        int[] ids = awm.getAppWidgetIds(new ComponentName(context, DragyWidgetProvider.class));
        // With no placed widgets there is nothing to redraw.
        if (ids == null || ids.length <= 0) return;
        updateWidgets(context, awm, ids);
    }

    public static void updateWidgets(Context context, AppWidgetManager awm, int[] ids) {
        // May be null; buildRemoteViews then draws the sign-in prompt. The same snapshot is shared
        // by all ids in this pass.
        ShareState state = PhotoSyncUtils.loadSnapshot(context);
        // The launcher draws the widget at its max height in portrait, its min height in landscape.
        String heightKey = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            ? AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT : AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT;
        for (int id : ids) {
            Bundle options = awm.getAppWidgetOptions(id);
            int heightDp = options != null ? options.getInt(heightKey, 0) : 0;
            // A missing or zero height falls back to 180dp, which gives (180 - 56) / 46 = 2 rows.
            if (heightDp <= 0) heightDp = 180;
            // Chrome subtracted from the option height so rows always fit.
            final int chromeDp = 56;
            final int rowDp = 46;
            int rows = (heightDp - chromeDp) / rowDp;
            // Integer division then a clamp to 1..6: 300dp gives (300 - 56) / 46 = 5 rows, and
            // 80dp gives 0, raised to 1.
            rows = Math.max(1, Math.min(MAX_ROWS, rows));
            try {
                // A failure for one widget is swallowed so the remaining ids still get updated.
                awm.updateAppWidget(id, buildRemoteViews(context, state, rows));
            } catch (RuntimeException ignored) {
            }
        }
    }

    /** Visible rows are capped globally and split total rows approvals first, then recent. */
    public static RemoteViews buildRemoteViews(Context context, ShareState state, int rows) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_dragy);

        views.setOnClickPendingIntent(R.id.widget_send,
            PhotoSyncUtils.viewUrlPendingIntent(9001, context, "dragy://send"));
        views.setOnClickPendingIntent(R.id.widget_brand, PhotoSyncUtils.mainActivityPendingIntent(context, 9002));
        views.setOnClickPendingIntent(R.id.widget_message, PhotoSyncUtils.mainActivityPendingIntent(context, 9002));

        // Every slot and label starts hidden so that only the rows chosen below become visible,
        // whatever the layout defaults are.
        for (int i = 0; i < 3; i++) {
            views.setViewVisibility(apprRowIds[i], View.GONE);
            views.setViewVisibility(recRowIds[i], View.GONE);
        }
        views.setViewVisibility(R.id.appr_label, View.GONE);
        views.setViewVisibility(R.id.rec_label, View.GONE);

        if (state != null && state.signedIn) {
            ArrayList<Approval> approvals = state.approvals;
            ArrayList<RecentEntry> recent = state.recent;
            boolean empty = approvals.isEmpty() && recent.isEmpty();

            if (state.paused) {
                views.setViewVisibility(R.id.widget_message, View.VISIBLE);
                views.setTextViewText(R.id.widget_message, "Dragy is paused. Open the app to resume transfers.");
            } else {
                if (empty) {
                    views.setViewVisibility(R.id.widget_message, View.VISIBLE);
                    views.setTextViewText(R.id.widget_message,
                        "Nothing waiting. Tap Send to drop files on another device.");
                    // Not paused and nothing to list: the message alone is shown and all rows stay
                    // hidden.
                    return views;
                }
                views.setViewVisibility(R.id.widget_message, View.GONE);
            }

            // The paused banner consumes one of the row budget rows.
            int remaining = rows;
            // A paused widget with a budget of 1 is left with 0 rows and shows only the banner.
            if (state.paused) remaining = Math.max(0, remaining - 1);
            int maxApprovals = Math.min(3, approvals.size());
            int apprCount;
            // Leave one row for recent entries when there are any.
            if (!recent.isEmpty() && remaining > 1) {
                // Example: a budget of 2 with 3 approvals and some recent entries gives 1 approval
                // row and 1 recent row. A budget of 4 gives 3 approvals and 1 recent.
                apprCount = Math.min(maxApprovals, remaining - 1);
            } else {
                // With no recent entries, or a budget of 1, approvals may take the whole budget.
                apprCount = Math.min(maxApprovals, remaining);
            }

            // Pending files: per-row "open transfer" region and inline
            // approve/deny actions.
            for (int i = 0; i < apprCount; i++) {
                Approval item = approvals.get(i);
                views.setViewVisibility(apprRowIds[i], View.VISIBLE);
                // A blank sender falls back to a generic label.
                views.setTextViewText(apprFromIds[i], item.from.isEmpty() ? "Files waiting for approval" : item.from);
                views.setTextViewText(apprSumIds[i], item.summary);
                // An empty summary is hidden rather than drawn as a blank line.
                views.setViewVisibility(apprSumIds[i], item.summary.isEmpty() ? View.GONE : View.VISIBLE);
                views.setOnClickPendingIntent(apprRowIds[i], PhotoSyncUtils.mainActivityPendingIntent(context, 9300 + i));
                views.setOnClickPendingIntent(apprOkIds[i],
                    PhotoSyncUtils.viewUrlPendingIntent(9100 + i, context, "dragy://t/" + item.approvalId + "/approve"));
                views.setOnClickPendingIntent(apprDenyIds[i],
                    PhotoSyncUtils.denyPendingIntent(9200 + i, context, item.approvalId));
            }
            if (apprCount > 0) views.setViewVisibility(R.id.appr_label, View.VISIBLE);

            remaining -= apprCount;
            // Recent rows get what approvals left, up to 3.
            int recCount = Math.min(Math.min(3, recent.size()), remaining);

            for (int i = 0; i < recCount; i++) {
                RecentEntry item = recent.get(i);
                views.setViewVisibility(recRowIds[i], View.VISIBLE);
                views.setTextViewText(recDirIds[i], item.incoming ? "↓" : "↑");
                views.setTextViewText(recTitleIds[i], item.title.isEmpty()
                    ? (item.incoming ? "Received files" : "Sent files")
                    : item.title);
                String status = item.status;
                // Status falls back first to the peer with a direction word, then to the raw state
                // string.
                if (status.isEmpty()) {
                    if (!item.peer.isEmpty()) status = item.incoming ? "From " + item.peer : "To " + item.peer;
                    else status = item.state;
                }
                views.setTextViewText(recStatusIds[i], status);
                views.setOnClickPendingIntent(recRowIds[i], PhotoSyncUtils.mainActivityPendingIntent(context, 9400 + i));
            }
            if (recCount > 0) views.setViewVisibility(R.id.rec_label, View.VISIBLE);

            return views;
        }

        // Reached when the snapshot is missing or signed out.
        views.setViewVisibility(R.id.widget_message, View.VISIBLE);
        views.setTextViewText(R.id.widget_message,
            "Sign in to Dragy to see files waiting for you and your recent transfers.");
        return views;
    }
}
