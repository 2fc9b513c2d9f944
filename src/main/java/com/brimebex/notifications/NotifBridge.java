/*
 * Schedules one-shot local notifications for the Unity game by arming AlarmManager broadcasts
 * aimed at NotifReceiver, and keeps SharedPreferences bookkeeping so those alarms can be cancelled
 * later. Each alarm gets a random non-negative request code that keeps its PendingIntent distinct.
 * The code is stored both in a global string set and in a per-id set under notif_id_ plus the
 * caller's id. cancelAll walks the global set and cancelById walks one per-id set, rebuilding
 * matching PendingIntents to cancel them. NotifReceiver calls removePendingCode once an alarm
 * fires.
 */
package com.brimebex.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class NotifBridge {

    private static final String TAG = "NotifBridge";
    private static final String PREFS_NAME = "NotifBridgePrefs";
    private static final String KEY_PENDING_CODES = "pending_codes"; // StringSet of request codes (as strings)
    /**
     * Prefix for per-id keys: id "daily" is stored under notif_id_daily and holds every request
     * code scheduled with that id, so one id can own several pending alarms.
     */
    private static final String KEY_ID_PREFIX = "notif_id_";

    /**
     * Unity calls this to schedule a notification delaySeconds from now.
     */
    public static void scheduleLocal(String notifId, String title, String msg, int delaySeconds) {
        // Reads UnityPlayer.currentActivity, so this needs a live Unity activity; cancelAll and
        // cancelById have the same precondition.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        Intent intent = new Intent(context, NotifReceiver.class);
        // Component and package must match what cancelAll and cancelById rebuild later, because
        // PendingIntent matching compares these but ignores extras.
        intent.setPackage(context.getPackageName());

        intent.putExtra("title", title);
        intent.putExtra("msg", msg);
        intent.putExtra("notif_id", notifId);

        // The request code is what separates this alarm from earlier ones; reusing a code would
        // let FLAG_UPDATE_CURRENT overwrite the older PendingIntent's extras and replace its
        // alarm.
        int requestCode = generateUniqueReqCode(context);

        // Carried to the receiver so it can drop this code from tracking after the alarm fires.
        intent.putExtra("req_code", requestCode);

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT only matters if this request code is already in use.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Multiplying by a long avoids int overflow: 90 s gives 90000 ms, and delays above about
        // 24.8 days (2^31 ms) would wrap in int arithmetic.
        final long delayMillis = delaySeconds * 1000L;
        long triggerAt = System.currentTimeMillis() + delayMillis;

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC_WAKEUP compares triggerAt with wall-clock time and wakes the device; the
            // allow-while-idle variant can still fire during Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);

            // Save pending request code so we can cancel later
            savePendingCode(context, requestCode, notifId);

            Log.d(TAG, "Scheduled notif id=" + notifId + " reqCode=" + requestCode + " in " + delaySeconds + "s");
            // apply() updates the in-memory preferences at once, so this reload already shows the
            // new code.
            Log.d(TAG, "Pending codes after save: " + loadPendingCodes(context).toString());
        } else {
            // With no AlarmManager nothing is scheduled and nothing is saved.
            Log.w(TAG, "AlarmManager null, cannot schedule notification");
        }
    }

    /**
     * Cancel all pending scheduled notifications that we saved.
     */
    public static void cancelAll() {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // Only the global set is consulted; entries that fail to parse are dropped by
        // loadPendingCodes.
        Set<Integer> codes = loadPendingCodes(context);
        if (codes.isEmpty()) {
            // Nothing tracked — try to cancel the default pending (best-effort)
            Intent intent = new Intent(context, NotifReceiver.class);
            intent.setPackage(context.getPackageName());
            // Request code 0 matches only an alarm that was armed with code 0.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pending);
            Log.d(TAG, "cancelAll fallback used (no tracked codes)");
            return;
        }

        // Cancel each tracked pending intent
        for (int rc : codes) {
            // Extras are left out because PendingIntent matching ignores them; component, package
            // and request code are enough to find the scheduled alarm.
            Intent intent = new Intent(context, NotifReceiver.class);
            intent.setPackage(context.getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(
                    context,
                    rc,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // Cancelling a PendingIntent that matches no alarm has no effect, so stale codes are
            // harmless here.
            alarmManager.cancel(pending);
            Log.d(TAG, "Cancelled pending reqCode=" + rc);
        }

        // Clear saved codes
        clearPendingCodes(context);
    }

    /**
     * Cancels every alarm recorded under this id and removes each code from both sets, then
     * deletes the id's key; a null or unknown id returns without changes.
     */
    public static void cancelById(String notifId) {
        if (notifId == null) return;
        Context ctx = UnityPlayer.currentActivity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // retrieve the reqcodes for that id (as strings)
        Set<String> idCodes = prefs.getStringSet(KEY_ID_PREFIX + notifId, null);
        if (idCodes == null || idCodes.isEmpty()) {
            Log.d(TAG, "cancelById: no tracked reqCodes for id=" + notifId);
            return;
        }

        for (String s : idCodes) {
            try {
                // Entries that do not parse are skipped by the empty catch and disappear when the
                // key is removed below.
                int rc = Integer.parseInt(s);
                Intent intent = new Intent(ctx, NotifReceiver.class);
                intent.setPackage(ctx.getPackageName());
                PendingIntent pending = PendingIntent.getBroadcast(ctx, rc, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                alarmManager.cancel(pending);
                // Removing from the global set keeps cancelAll from revisiting this code later.
                removePendingCode(ctx, rc, notifId);
                Log.d(TAG, "cancelById: cancelled reqCode=" + rc + " for id=" + notifId);
            } catch (NumberFormatException ignored) {}
        }

        // Clear mapping
        prefs.edit().remove(KEY_ID_PREFIX + notifId).apply();
    }

    /**
     * Makes up to 40 random tries for a non-negative code absent from the global set; the first
     * candidate is returned at once when nothing has been saved yet.
     */
    private static int generateUniqueReqCode(Context context) {
        // Read the currently saved set of pending codes (may be null on first run)
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null on first run and after clearPendingCodes has removed the key.
        Set<String> existing = prefs.getStringSet(KEY_PENDING_CODES, null);

        Random rnd = new Random();
        for (int attempt = 0; attempt < 40; attempt++) {
            // Random candidate code, masked to stay non-negative
            int candidate = rnd.nextInt() & Integer.MAX_VALUE;

            // If no existing codes saved, just return the first candidate
            if (existing == null) {
                return candidate;
            }

            // If candidate not already saved, return it
            if (!existing.contains(String.valueOf(candidate))) {
                return candidate;
            }
            // else loop and try again
        }

        // If we exhausted attempts (very unlikely), fall back to a timestamp-based unique value (non-negative)
        // XORs nanoTime with a random int and keeps the low 31 bits, giving 0..2^31-1; this value
        // is not checked against the saved set.
        return (int) (Math.abs(System.nanoTime() ^ rnd.nextInt()) & Integer.MAX_VALUE);
    }


    /**
     * Records the code in the global set and in the id's own set, using two separate apply()
     * writes.
     */
    private static void savePendingCode(Context context, int reqCode, String notifId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Global set
        Set<String> codes = prefs.getStringSet(KEY_PENDING_CODES, null);
        // Sets returned by getStringSet must not be modified, so each is copied before adding.
        Set<String> newSet = (codes != null) ? new HashSet<>(codes) : new HashSet<>();
        newSet.add(String.valueOf(reqCode));
        prefs.edit().putStringSet(KEY_PENDING_CODES, newSet).apply();

        // Per-id set
        Set<String> idCodes = prefs.getStringSet(KEY_ID_PREFIX + notifId, null);
        Set<String> newIdSet = (idCodes != null) ? new HashSet<>(idCodes) : new HashSet<>();
        newIdSet.add(String.valueOf(reqCode));
        prefs.edit().putStringSet(KEY_ID_PREFIX + notifId, newIdSet).apply();
    }


    /**
     * Public so NotifReceiver can call it; a null context or a negative code (the receiver's -1
     * default) returns without changes.
     */
    public static void removePendingCode(Context context, int reqCode, String notifId) {
        if (context == null || reqCode < 0) return;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // remove from global set
        Set<String> codes = prefs.getStringSet(KEY_PENDING_CODES, null);
        if (codes != null && !codes.isEmpty()) {
            Set<String> newSet = new HashSet<>(codes);
            // Writes back only when the code was actually present, avoiding a needless preferences
            // write.
            if (newSet.remove(String.valueOf(reqCode))) {
                prefs.edit().putStringSet(KEY_PENDING_CODES, newSet).apply();
                Log.d(TAG, "Removed reqCode=" + reqCode + " from global set");
            }
        }

        // remove from per-id set if notifId provided
        if (notifId != null) {
            // A null notifId skips this block, so only the global set is touched.
            Set<String> idCodes = prefs.getStringSet(KEY_ID_PREFIX + notifId, null);
            if (idCodes != null && !idCodes.isEmpty()) {
                Set<String> newIdSet = new HashSet<>(idCodes);
                if (newIdSet.remove(String.valueOf(reqCode))) {
                    prefs.edit().putStringSet(KEY_ID_PREFIX + notifId, newIdSet).apply();
                    Log.d(TAG, "Removed reqCode=" + reqCode + " from id=" + notifId);
                }
            }
        }
    }

    /**
     * Converts the stored strings to integers, skipping any that fail to parse; returns an empty
     * set when nothing is saved.
     */
    private static Set<Integer> loadPendingCodes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> codes = prefs.getStringSet(KEY_PENDING_CODES, null);
        Set<Integer> result = new HashSet<>();
        if (codes == null) return result;
        for (String s : codes) {
            try {
                result.add(Integer.parseInt(s));
            } catch (NumberFormatException ignored) { }
        }
        return result;
    }

    /**
     * Removes only the global key; per-id sets under notif_id_ keys are left as they are.
     */
    private static void clearPendingCodes(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_PENDING_CODES).apply();
    }
}
