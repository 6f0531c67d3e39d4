/*
 * Builds and posts the app's notifications: conversation messages with Reply and Mark as read
 * actions, an insistent incoming-call alert with a full-screen screen, and missed-call notices.
 * Every show method first makes sure the channels exist. Tap intents target MainActivity with
 * extras that CydaNiaNativePlugin.remember reads back. Shared preferences hold the preview flag
 * and a ringing record of time and caller. showCall writes that record, dismissCall clears it, and
 * callEnded checks it to decide whether a hang-up belongs to the ringing call.
 */
package com.cydania.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

final class NativeNotifications {
    static final String CHANNEL_MESSAGES = "messages";
    static final String CHANNEL_CALLS = "calls";
    static final String CHANNEL_UPDATES = "updates";
    static final String REPLY_KEY = "cydania_reply_text";
    /**
     * Used as the call notification id and as the base of the call request codes (+1 answer, +2
     * decline, +3 missed).
     */
    static final int CALL_ID = 7001;

    private static final String PREFS = "cydania-native";

    private NativeNotifications() {}

    static boolean previewOn(Context context) {
        // Preview defaults to on until setPreview stores a value.
        return prefs(context).getBoolean("preview", true);
    }

    static void setPreview(Context context, boolean on) {
        prefs(context).edit().putBoolean("preview", on).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Safe to call before every post, because creating an existing channel id does not duplicate
     * it. Android keeps an existing channel's sound and vibration, so edits to those here reach
     * only channels not yet created.
     */
    static void channels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGES, "Messages", NotificationManager.IMPORTANCE_HIGH));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_UPDATES, "Shops and alerts", NotificationManager.IMPORTANCE_HIGH));
        NotificationChannel calls = new NotificationChannel(CHANNEL_CALLS, "Calls", NotificationManager.IMPORTANCE_HIGH);
        calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        calls.enableVibration(true);
        // Pattern read as wait 0 ms, vibrate 800, pause 600, vibrate 800, pause 600.
        calls.setVibrationPattern(new long[] { 0, 800, 600, 800, 600 });
        calls.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(calls);
    }

    static Intent appIntent(Context context, String url) {
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, so the intent arrives as a new
        // intent instead of a second copy.
        return new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(CydaNiaNativePlugin.EXTRA_URL, url);
    }

    private static PendingIntent openApp(Context context, int code, Intent intent, boolean mutable) {
        int mutability = mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE;
        // Intent equality ignores extras, so the request code is what keeps each action's
        // PendingIntent apart; UPDATE_CURRENT then refreshes the extras.
        return PendingIntent.getActivity(context, code, intent, mutability | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent openApp(Context context, int code, String url, boolean answer, boolean decline) {
        return openApp(context, code, appIntent(context, url)
                .putExtra(CydaNiaNativePlugin.EXTRA_ANSWER, answer)
                .putExtra(CydaNiaNativePlugin.EXTRA_DECLINE, decline), false);
    }

    static void showMessage(Context context, String title, String body, String url, String from, String group) {
        channels(context);
        String name = title == null || title.isEmpty() ? "New message" : title;
        // The conversation key prefers the group, then the sender, then the title: group "g1"
        // gives "chat-g1", and no group with sender "u42" gives "chat-u42".
        String tag = "chat-" + (group != null && !group.isEmpty() ? group : from != null ? from : name);
        // Modulo before abs keeps the id in 0..99999; it only seeds request codes, since the
        // notification itself is keyed by tag.
        int id = Math.abs(tag.hashCode() % 100000);

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationCompat.MessagingStyle style = null;
        // Continue the conversation already shown under this tag, if any
        for (StatusBarNotification active : manager.getActiveNotifications()) {
            // The previous messages are carried over from the last matching notification. A
            // notification without a messaging style yields null and a fresh style below.
            if (tag.equals(active.getTag())) {
                style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(active.getNotification());
            }
        }
        if (style == null) {
            style = new NotificationCompat.MessagingStyle(new Person.Builder().setName("You").build());
        }
        style.addMessage(body, System.currentTimeMillis(),
                new Person.Builder().setName(name).build());

        // A missing url falls back to the chat list.
        PendingIntent open = openApp(context, id + 10, appIntent(context, url == null ? "/chats/" : url), false);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_cydania)
                .setStyle(style)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setOnlyAlertOnce(false)
                .setContentIntent(open);

        Intent replyIntent = appIntent(context, "/chats/")
                .putExtra(CydaNiaNativePlugin.EXTRA_REPLIED_TAG, tag);
        if (from != null) replyIntent.putExtra(CydaNiaNativePlugin.EXTRA_FROM, from);
        if (group != null) replyIntent.putExtra(CydaNiaNativePlugin.EXTRA_GROUP, group);
        RemoteInput input = new RemoteInput.Builder(REPLY_KEY).setLabel("Reply").build();
        builder.addAction(new NotificationCompat.Action.Builder(0, "Reply",
                openApp(context, id + 11, replyIntent, true))
                .addRemoteInput(input).setAllowGeneratedReplies(false).build());

        // Mark as read goes to a broadcast receiver with the conversation tag instead of opening
        // the app.
        Intent dismiss = new Intent(context, DismissReceiver.class).putExtra("tag", tag);
        int pending = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        builder.addAction(0, "Mark as read", PendingIntent.getBroadcast(context, id + 12, dismiss, pending));

        // The fixed id 1 with the tag means each new message replaces that conversation's
        // notification.
        manager.notify(tag, 1, builder.build());
    }

    static void showCall(Context context, String name, String from) {
        channels(context);
        // The ringing record lets callEnded recognise this call; a null caller is stored as an
        // empty string.
        prefs(context).edit().putLong("ringingAt", System.currentTimeMillis()).putString("ringingFrom", from == null ? "" : from).apply();
        PendingIntent fullScreen = PendingIntent.getActivity(context, CALL_ID,
                new Intent(context, IncomingCallActivity.class)
                        .putExtra("name", name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context, CHANNEL_CALLS)
                .setSmallIcon(R.drawable.ic_stat_cydania)
                .setContentTitle(name)
                .setContentText("Incoming call")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setTimeoutAfter(45000)
                .setFullScreenIntent(fullScreen, true)
                .setContentIntent(openApp(context, CALL_ID, "/chats/", true, false))
                .addAction(0, "Decline", openApp(context, CALL_ID + 2, "/chats/", false, true))
                .addAction(0, "Answer", openApp(context, CALL_ID + 1, "/chats/", true, false))
                .build();
        // FLAG_INSISTENT repeats the ringtone until the notification is dismissed or its 45-second
        // timeout ends.
        notification.flags |= Notification.FLAG_INSISTENT;
        context.getSystemService(NotificationManager.class).notify(CALL_ID, notification);
    }

    static void dismissCall(Context context) {
        prefs(context).edit().remove("ringingAt").remove("ringingFrom").apply();
        context.getSystemService(NotificationManager.class).cancel(CALL_ID);
    }

    static void callEnded(Context context, String name, String from) {
        long started = prefs(context).getLong("ringingAt", 0);
        long elapsed = System.currentTimeMillis() - started;
        // Only a call that started ringing within the last minute counts. With no record, started
        // is 0 and elapsed is huge, so it returns, as it also does for a clock moved backwards.
        if (elapsed < 0 || elapsed > 60000) return;
        // A null caller, or one matching the ringing record, stops the ring; the missed notice is
        // posted either way.
        if (from == null || from.equals(prefs(context).getString("ringingFrom", ""))) {
            dismissCall(context);
            IncomingCallActivity.close();
        }
        channels(context);
        Notification missed = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_stat_cydania)
                .setContentTitle(name == null ? "Missed call" : name)
                .setContentText("Missed call")
                .setCategory("missed_call")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(openApp(context, CALL_ID + 3, "/chats/", false, false))
                .build();
        context.getSystemService(NotificationManager.class)
                .notify("missed", (from == null ? "x" : from).hashCode() & 0xffff, missed);
    }
}
