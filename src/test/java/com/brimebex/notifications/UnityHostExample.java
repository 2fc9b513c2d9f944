/*
 * The start: plays Unity's part under Robolectric. It creates the stand-in UnityPlayerActivity,
 * calls NotifBridge as a game's C# scripts would, and lets Android deliver the alarm to the
 * manifest-registered NotifReceiver. Run alone with
 * mvn -q test -Dtest=UnityHostExample -Drobolectric.logging=stdout
 */
package com.brimebex.notifications;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Context context = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        NotifBridge.scheduleLocal("daily", "Daily reward", "Your daily reward is ready", 60);
        NotifBridge.scheduleLocal("bonus", "Bonus", "A bonus round awaits", 120);
        NotifBridge.cancelById("daily");

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Posted: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        System.out.println("Tracked: " + context.getSharedPreferences("NotifBridgePrefs",
                Context.MODE_PRIVATE).getAll());

        NotifBridge.cancelAll();
    }
}
