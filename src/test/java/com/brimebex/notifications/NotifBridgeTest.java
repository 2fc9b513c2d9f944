/*
 * Robolectric tests that drive NotifBridge's static calls through a created Unity activity and
 * check the result in three places: the shadow alarm manager, the shadow notification manager and
 * the "NotifBridgePrefs" preferences. Scheduled alarms are tracked in the string set
 * "pending_codes" and in one "notif_id_<id>" set per id, both holding request codes as decimal
 * strings. Each test schedules, then fires, broadcasts or cancels, and idles the main looper
 * before reading posted notifications, so that queued receivers have run.
 */
package com.brimebex.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class NotifBridgeTest {

    private Context context;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void startUnity() {
        // setup() runs onCreate, which makes this activity UnityPlayer.currentActivity; the
        // NotifBridge calls below take no Context argument.
        context = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        prefs = context.getSharedPreferences("NotifBridgePrefs", Context.MODE_PRIVATE);
    }

    /**
     * Collects request codes, as strings so they compare directly with the preference sets, of
     * scheduled alarms whose saved intent carries one of the given "notif_id" extras; called with
     * no ids it returns codes of every scheduled alarm.
     */
    private Set<String> codesOf(String... ids) {
        Set<String> codes = new HashSet<>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String id = shadowOf(alarm.operation).getSavedIntent().getStringExtra("notif_id");
            if (ids.length == 0 || Arrays.asList(ids).contains(id)) {
                codes.add(String.valueOf(shadowOf(alarm.operation).getRequestCode()));
            }
        }
        return codes;
    }

    @Test
    public void scheduleArmsExactWakeupAlarmAndTracksItsCode() {
        // The product here is 2,592,000 seconds, so the millisecond delay is 2,592,000,000, above
        // the int limit of 2,147,483,647.
        int thirtyDays = 30 * 24 * 3600; // past 2^31 ms, which int arithmetic would wrap
        long expected = System.currentTimeMillis() + thirtyDays * 1000L;
        NotifBridge.scheduleLocal("daily", "Title", "Text", thirtyDays);

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(alarm.allowWhileIdle);
        // The expected time is read just before scheduling, so a second of slack covers the time
        // the call takes.
        assertTrue(Math.abs(alarm.triggerAtTime - expected) < 1000);
        int code = shadowOf(alarm.operation).getRequestCode();
        assertTrue(code >= 0);
        Set<String> tracked = Collections.singleton(String.valueOf(code));
        // One schedule must leave the same single code in both the global set and the set for its
        // id.
        assertEquals(tracked, prefs.getStringSet("pending_codes", null));
        assertEquals(tracked, prefs.getStringSet("notif_id_daily", null));
    }

    @Test
    public void firedAlarmPostsNotificationThatOpensUnityAndDropsTracking() {
        NotifBridge.scheduleLocal("daily", "Title", "Text", 60);
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // Firing only queues the broadcast; idling the looper lets the receiver post before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("default_channel", n.getChannelId());
        assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(prefs.getStringSet("pending_codes", null).isEmpty());
        // After delivery the code is removed, but both keys stay present as empty sets.
        assertTrue(prefs.getStringSet("notif_id_daily", null).isEmpty());
    }

    @Test
    public void cancelByIdCancelsOnlyThatIdsAlarms() {
        NotifBridge.scheduleLocal("daily", "A", "a", 60);
        NotifBridge.scheduleLocal("daily", "B", "b", 90);
        NotifBridge.scheduleLocal("bonus", "C", "c", 120);
        // Bonus codes are captured before cancelling, since afterwards they must be the only
        // alarms and tracked codes left.
        Set<String> bonus = codesOf("bonus");

        NotifBridge.cancelById("daily");

        assertEquals(bonus, codesOf());
        assertEquals(bonus, prefs.getStringSet("pending_codes", null));
        // Cancelling by id removes the whole "notif_id_daily" key, not just its contents.
        assertFalse(prefs.contains("notif_id_daily"));
        assertEquals(bonus, prefs.getStringSet("notif_id_bonus", null));
    }

    @Test
    public void cancelAllCancelsTrackedAlarmsAndKeepsPerIdSets() {
        NotifBridge.scheduleLocal("daily", "A", "a", 60);
        NotifBridge.scheduleLocal("bonus", "B", "b", 120);
        Set<String> daily = codesOf("daily");

        NotifBridge.cancelAll();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Unlike cancelById, cancelAll drops only "pending_codes" and keeps each per-id set as it
        // was.
        assertFalse(prefs.contains("pending_codes"));
        assertEquals(daily, prefs.getStringSet("notif_id_daily", null));
    }

    @Test
    public void receiverFallsBackWithoutExtrasAndLeavesTrackingAlone() {
        NotifBridge.scheduleLocal("daily", "Title", "Text", 60);
        Set<String> tracked = codesOf();

        // A broadcast with no title, text or id extras must still post, using the title
        // "Notification" and empty text, and must not touch tracked codes.
        context.sendBroadcast(new Intent(context, NotifReceiver.class).setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Notification", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(tracked, prefs.getStringSet("pending_codes", null));
        assertEquals(tracked, prefs.getStringSet("notif_id_daily", null));
    }

    @Test
    public void cancelByIdWithNullOrUnknownIdChangesNothing() {
        NotifBridge.scheduleLocal("daily", "Title", "Text", 60);
        Set<String> tracked = codesOf();

        // A null id and an id never scheduled both leave alarms and preferences exactly as they
        // were.
        NotifBridge.cancelById(null);
        NotifBridge.cancelById("unknown");

        assertEquals(tracked, codesOf());
        assertEquals(tracked, prefs.getStringSet("pending_codes", null));
        assertEquals(tracked, prefs.getStringSet("notif_id_daily", null));
    }

    @Test
    public void cancelAllWithNothingTrackedCancelsRequestCodeZero() {
        Intent intent = new Intent(context, NotifReceiver.class).setPackage(context.getPackageName());
        // An alarm is armed directly with request code 0 and the receiver intent, with nothing
        // tracked, and cancelAll must still clear it.
        PendingIntent zero = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, 1000, zero);

        NotifBridge.cancelAll();

        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
