/*
 * Robolectric tests that check the CydaNiaNative plugin methods the web layer calls, and
 * IncomingCallActivity, the full-screen call screen. Plugin methods run through
 * MainActivityTest.call on a launched MainActivity. Each is checked by its first resolved result
 * or by the system state it changes, read back through shadows of AudioManager, PowerManager,
 * NotificationManager and KeyguardManager. In this file the call screen is always built from the
 * ringing notification's own full-screen intent, so it gets just the extras NativeNotifications
 * puts there, and its buttons and labels are found by walking the view tree for their text.
 */
package com.cydania.app;

import static com.cydania.app.MainActivityTest.call;
import static com.cydania.app.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {

    private static AudioDeviceInfo device(int type) {
        // A fake device of only the given AudioDeviceInfo type, enough for code that checks types.
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    private static ShadowNotificationManager notifications(Context context) {
        return shadowOf(context.getSystemService(NotificationManager.class));
    }

    /** The call screen as the ringing notification's full-screen intent starts it. */
    private static IncomingCallActivity ring(Context context, String name) {
        // The peer is always u1, so each call of ring replaces the same ringing notification.
        NativeNotifications.showCall(context, name, "u1");
        Notification ringing = notifications(context).getNotification(NativeNotifications.CALL_ID);
        Intent screen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(IncomingCallActivity.class, screen).setup().get();
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            // Depth first in child order, so find returns the first match in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static TextView find(IncomingCallActivity screen, String text) {
        for (TextView view : texts(screen.getWindow().getDecorView(), new ArrayList<>())) {
            if (text.contentEquals(view.getText())) return view;
        }
        // null makes assertNotNull fail when no view shows the text.
        return null;
    }

    @Test
    public void previewIsOnUntilSetAndAMissingOptionTurnsItOn() {
        MainActivity activity = launch().get();
        assertTrue(call(activity, "getPreview", new JSObject()).getResults().get(0).optBoolean("enabled"));
        call(activity, "setPreview", new JSObject().put("enabled", false));
        assertFalse(call(activity, "getPreview", new JSObject()).getResults().get(0).optBoolean("enabled"));
        // An options object without enabled turns the preview back on rather than leaving it off.
        call(activity, "setPreview", new JSObject());
        assertTrue(call(activity, "getPreview", new JSObject()).getResults().get(0).optBoolean("enabled"));
    }

    @Test
    public void dismissCallEndsTheRingItsRecordAndTheCallScreen() {
        MainActivity activity = launch().get();
        IncomingCallActivity screen = ring(activity, "Ana");

        // dismissCall resolves exactly once.
        assertEquals(1, call(activity, "dismissCall", new JSObject()).getResults().size());
        // Runs the queued cancel and finish before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications(activity).getNotification(NativeNotifications.CALL_ID));
        assertTrue(screen.isFinishing());
        NativeNotifications.callEnded(activity, "Ana", "u1");
        // dismissCall also cleared the record of the ringing call, so callEnded finds nothing to
        // report as missed.
        assertEquals(0, notifications(activity).size());
    }

    @Test
    public void audioRoutesReportsABluetoothOutput() {
        MainActivity activity = launch().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Each row is the output devices for one case; expected holds the bluetooth flag for the
        // same row.
        int[][] outputs = {
            { AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_BLUETOOTH_SCO },
            { AudioDeviceInfo.TYPE_BLUETOOTH_A2DP },
            { AudioDeviceInfo.TYPE_BUILTIN_SPEAKER },
        };
        // SCO next to the speaker or A2DP alone gives true; the speaker alone gives false.
        boolean[] expected = { true, true, false };
        for (int i = 0; i < outputs.length; i++) {
            List<AudioDeviceInfo> devices = new ArrayList<>();
            for (int type : outputs[i]) devices.add(device(type));
            shadowOf(audio).setOutputDevices(devices);
            assertEquals(expected[i], call(activity, "audioRoutes", new JSObject()).getResults().get(0).optBoolean("bluetooth"));
        }
    }

    @Test
    public void setAudioRoutePicksTheDeviceAndHoldsProximityForVoiceOnTheEarpiece() {
        MainActivity activity = launch().get();
        AudioManager audio = activity.getSystemService(AudioManager.class);
        shadowOf(audio).setAvailableCommunicationDevices(List.of(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER),
                device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)));
        ShadowPowerManager power = shadowOf(activity.getSystemService(PowerManager.class));

        // Without the proximity level nothing is held.
        power.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false);
        call(activity, "setAudioRoute", new JSObject().put("route", "earpiece"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        // getLatestWakeLock is static and null here, which shows that no lock was created at all.
        assertNull(ShadowPowerManager.getLatestWakeLock());

        power.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true);
        call(activity, "setAudioRoute", new JSObject().put("route", "earpiece"));
        PowerManager.WakeLock proximity = ShadowPowerManager.getLatestWakeLock();
        // Voice on the earpiece holds the proximity lock, which turns the screen off near the ear.
        assertTrue(proximity.isHeld());

        call(activity, "setAudioRoute", new JSObject().put("route", "speaker"));
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        // Leaving the earpiece releases the same lock object.
        assertFalse(proximity.isHeld());

        call(activity, "setAudioRoute", new JSObject().put("route", "earpiece").put("video", true));
        // In a video call the screen must stay on, so the earpiece does not hold the lock.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        call(activity, "setAudioRoute", new JSObject().put("route", "bluetooth"));
        // The route name picks a device by type from the available communication devices.
        assertEquals(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, audio.getCommunicationDevice().getType());

        // inCall false ends communication mode and returns the audio to MODE_NORMAL.
        call(activity, "setAudioRoute", new JSObject().put("inCall", false));
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void fullScreenPermissionIsReportedAndItsSettingsOpen() {
        MainActivity activity = launch().get();
        // The expectation is read from the system, so the test holds whether or not this SDK level
        // grants the permission.
        boolean system = activity.getSystemService(NotificationManager.class).canUseFullScreenIntent();
        assertEquals(system, call(activity, "fullScreenAllowed", new JSObject()).getResults().get(0).optBoolean("allowed"));

        call(activity, "openFullScreenSettings", new JSObject());
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:com.cydania.app", settings.getDataString());
    }

    @Test
    public void callScreenShowsTheCallerOrSomeone() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotNull(find(ring(context, "Ana"), "Ana"));
        // A call with no name shows "Someone" in place of the caller.
        assertNotNull(find(ring(context, null), "Someone"));
    }

    @Test
    public void answerAndDeclineStopTheRingAndReopenTheAppWithTheirFlag() {
        Context context = RuntimeEnvironment.getApplication();
        // The call screen shows over the lock screen, which Answer asks to dismiss.
        shadowOf(context.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        for (String button : new String[] { "Answer", "Decline" }) {
            // Each button gets a fresh ring and screen, because the first click finishes its
            // screen.
            IncomingCallActivity screen = ring(context, "Ana");
            find(screen, button).performClick();
            assertNull(notifications(context).getNotification(NativeNotifications.CALL_ID));
            Intent app = shadowOf(screen).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), app.getComponent().getClassName());
            assertEquals("/chats/", app.getStringExtra(CydaNiaNativePlugin.EXTRA_URL));
            // Answer must set EXTRA_ANSWER and Decline EXTRA_DECLINE, each read with a false
            // default.
            assertTrue(app.getBooleanExtra("Answer".equals(button) ? CydaNiaNativePlugin.EXTRA_ANSWER : CydaNiaNativePlugin.EXTRA_DECLINE, false));
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void callScreenEndsAfterFortyFiveSeconds() {
        Context context = RuntimeEnvironment.getApplication();
        IncomingCallActivity screen = ring(context, "Ana");
        // idleFor moves the looper's fake clock; at 44 seconds the screen is still open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The 45th second ends the screen and cancels the ring without any button press.
        assertTrue(screen.isFinishing());
        assertNull(notifications(context).getNotification(NativeNotifications.CALL_ID));
    }
}
