/*
 * Handles the alarm broadcasts armed by NotifBridge. It reads title, message, id and request code
 * from the extras, makes sure the notification channel exists, and posts a notification that
 * reopens UnityPlayerActivity when tapped. It then asks NotifBridge to drop the request code from
 * its stored sets. Everything runs inside one try block, so any failure is logged instead of
 * escaping onReceive.
 */
package com.brimebex.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayerActivity;

public class NotifReceiver extends BroadcastReceiver {

    private static final String TAG = "NotifReceiver";
    private static final String CHANNEL_ID = "default_channel";
    private static final String CHANNEL_NAME = "Default Notifications";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // A null intent leaves every field at its default, and the notification still posts
            // with the fallback title.
            String title = intent != null ? intent.getStringExtra("title") : null;
            String msg = intent != null ? intent.getStringExtra("msg") : null;
            // -1 marks a missing code; the check before removePendingCode skips it.
            int reqCode = intent != null ? intent.getIntExtra("req_code", -1) : -1;
            String notifId = intent != null ? intent.getStringExtra("notif_id") : null;

            Log.d(TAG, "onReceive reqCode=" + reqCode + " notifId=" + notifId + " title=" + title + " msg=" + msg);

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.w(TAG, "NotificationManager is null, aborting");
                return;
            }

            // Create channel for Android O+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        CHANNEL_NAME,
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                notificationManager.createNotificationChannel(channel);
            }

            // Open app when tapped
            Intent launchIntent = new Intent(context, UnityPlayerActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing activity to the front instead of
            // stacking a new one.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every notification shares request code 0; FLAG_UPDATE_CURRENT keeps one
            // PendingIntent, which is enough because the launch intent carries no extras.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context,
                    0,
                    launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Missing or empty text falls back to "Notification" for the title and to an empty
            // message.
            String safeTitle = (title == null || title.isEmpty()) ? "Notification" : title;
            String safeMsg = (msg == null || msg.isEmpty()) ? "" : msg;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(safeTitle)
                    .setContentText(safeMsg)
                    .setSmallIcon(android.R.drawable.ic_dialog_info) // replace with your icon if available
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Uses the low 31 bits of the current time as the display id, so each post gets a new
            // id and does not replace earlier notifications, unless two land in the same
            // millisecond.
            int displayId = (int) (System.currentTimeMillis() & Integer.MAX_VALUE);
            notificationManager.notify(displayId, builder.build());

            // Only a code read from the extras (0 or more) is removed from tracking.
            if (reqCode >= 0) {
                NotifBridge.removePendingCode(context, reqCode, notifId);
            }
            Log.d(TAG, "Displayed notification id=" + displayId + " for reqCode=" + reqCode);
        } catch (Exception e) {
            Log.w(TAG, "onReceive failed: " + e.getMessage(), e);
        }
    }
}
