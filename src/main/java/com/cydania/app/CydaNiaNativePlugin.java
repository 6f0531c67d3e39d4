/*
 * Bridges the Android side to the app's web layer as a Capacitor plugin. Intents from notification
 * taps go through remember, which parks their extras in static fields. Those fields are handed
 * over either as a live launchAction event or on the next takeLaunchAction call, and both paths
 * clear them so each action is delivered once. The other methods read or set the message preview
 * flag, export the notification public key and end a ringing call. They also report and switch
 * call audio output, holding a proximity wake lock, and check full-screen-intent permission. The
 * state is static so that remember works before load has run.
 */
package com.cydania.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CydaNiaNative")
public class CydaNiaNativePlugin extends Plugin {
    static final String EXTRA_URL = "cydania_url";
    static final String EXTRA_ANSWER = "cydania_answer";
    static final String EXTRA_DECLINE = "cydania_decline";
    static final String EXTRA_FROM = "cydania_from";
    static final String EXTRA_GROUP = "cydania_group";
    static final String EXTRA_REPLIED_TAG = "cydania_replied_tag";
    /**
     * Set by load; while it is null, remember can only store an action, not deliver it.
     */
    private static CydaNiaNativePlugin instance;
    /**
     * Holds one pending launch action at a time; a newer intent overwrites one that was never
     * read.
     */
    private static String pendingUrl;
    private static boolean pendingAnswer;
    private static boolean pendingDecline;
    private static String pendingFrom;
    private static String pendingGroup;
    private static String pendingReply;
    /**
     * Kept across setAudioRoute calls; non-null means this class created the lock and has not
     * released it yet.
     */
    private static PowerManager.WakeLock proximity;

    @Override
    public void load() {
        instance = this;
    }

    static void remember(Intent intent) {
        // Intents without a URL extra are ignored, so an ordinary app launch leaves any pending
        // action untouched.
        if (intent == null || !intent.hasExtra(EXTRA_URL)) return;
        pendingUrl = intent.getStringExtra(EXTRA_URL);
        pendingAnswer = intent.getBooleanExtra(EXTRA_ANSWER, false);
        pendingDecline = intent.getBooleanExtra(EXTRA_DECLINE, false);
        pendingFrom = intent.getStringExtra(EXTRA_FROM);
        pendingGroup = intent.getStringExtra(EXTRA_GROUP);
        // Results are present only when the intent came from the inline Reply action, whose text
        // NativeNotifications stores under REPLY_KEY.
        Bundle reply = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = reply == null ? null : reply.getCharSequence(NativeNotifications.REPLY_KEY);
        pendingReply = text == null ? null : text.toString();
        // Stripping the extras means that if the same Intent is handled again, it has no URL and
        // returns at the first check.
        intent.removeExtra(EXTRA_URL);
        intent.removeExtra(EXTRA_ANSWER);
        intent.removeExtra(EXTRA_DECLINE);
        intent.removeExtra(EXTRA_FROM);
        intent.removeExtra(EXTRA_GROUP);

        // With a listener registered, the event is sent now with retain set and the fields are
        // cleared; otherwise they wait for takeLaunchAction.
        if (instance != null && instance.hasListeners("launchAction")) {
            instance.notifyListeners("launchAction", action(), true);
            pendingUrl = null;
            pendingAnswer = false;
            pendingDecline = false;
            pendingFrom = null;
            pendingGroup = null;
            pendingReply = null;
        }
    }

    /**
     * url, answer and decline are always present, while the rest appear only when set, so a plain
     * tap yields {url:"/chats/", answer:false, decline:false}.
     */
    private static JSObject action() {
        JSObject result = new JSObject();
        result.put("url", pendingUrl);
        result.put("answer", pendingAnswer);
        result.put("decline", pendingDecline);
        if (pendingFrom != null) result.put("from", pendingFrom);
        if (pendingGroup != null) result.put("group", pendingGroup);
        if (pendingReply != null) result.put("reply", pendingReply);
        return result;
    }

    @PluginMethod
    public void takeLaunchAction(PluginCall call) {
        // Returns an empty object when nothing is pending; clearing happens either way, so an
        // immediate second call also gets {}.
        JSObject result = pendingUrl == null ? new JSObject() : action();
        pendingUrl = null;
        pendingAnswer = false;
        pendingDecline = false;
        pendingFrom = null;
        pendingGroup = null;
        pendingReply = null;
        call.resolve(result);
    }

    @PluginMethod
    public void notifyKey(PluginCall call) {
        try {
            JSObject result = new JSObject();
            // The key pair is created on first request, and any keystore failure becomes a
            // rejection.
            result.put("publicKey", NotificationKeys.publicKey());
            call.resolve(result);
        } catch (Exception e) {
            call.reject("No notification key: " + e.getMessage());
        }
    }

    @PluginMethod
    public void setPreview(PluginCall call) {
        // A missing "enabled" defaults to true, and Boolean.TRUE.equals turns a null into false
        // instead of throwing.
        NativeNotifications.setPreview(getContext(), Boolean.TRUE.equals(call.getBoolean("enabled", true)));
        call.resolve();
    }

    @PluginMethod
    public void dismissCall(PluginCall call) {
        NativeNotifications.dismissCall(getContext());
        // Closes both the ringing notification and a full-screen call screen that may already be
        // open.
        IncomingCallActivity.close();
        call.resolve();
    }

    @PluginMethod
    public void getPreview(PluginCall call) {
        JSObject result = new JSObject();
        result.put("enabled", NativeNotifications.previewOn(getContext()));
        call.resolve(result);
    }

    @PluginMethod
    public void audioRoutes(PluginCall call) {
        Context context = getContext();
        // From Android 12, output device details need BLUETOOTH_CONNECT. The request is started
        // but not awaited, so this answer reflects the current grant and only later calls benefit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) != android.content.pm.PackageManager.PERMISSION_GRANTED && getActivity() != null) {
            ActivityCompat.requestPermissions(getActivity(), new String[] { android.Manifest.permission.BLUETOOTH_CONNECT }, 9201);
        }
        boolean bluetooth = false;
        // Any failure while listing devices leaves bluetooth false rather than rejecting the call.
        try {
            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    bluetooth = true;
                    break;
                }
            }
        } catch (Exception ignored) {
        }
        JSObject result = new JSObject();
        result.put("bluetooth", bluetooth);
        call.resolve(result);
    }

    @PluginMethod
    public void setAudioRoute(PluginCall call) {
        Context context = getContext();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Defaults: in a call, earpiece, voice only.
        boolean inCall = Boolean.TRUE.equals(call.getBoolean("inCall", true));
        String route = call.getString("route", "earpiece");
        boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        try {
            // Leaving a call undoes every kind of routing and returns the mode to normal.
            if (!inCall) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice();
                audio.stopBluetoothSco();
                audio.setSpeakerphoneOn(false);
                audio.setMode(AudioManager.MODE_NORMAL);
            } else {
                // Communication mode is set first so the routing below applies to call audio.
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Any route other than "speaker" or "bluetooth" maps to the earpiece. The
                    // first available device of that type is chosen, and for "bluetooth" a BLE
                    // headset also matches. If nothing matches, the current device stays.
                    int wanted = "speaker".equals(route) ? AudioDeviceInfo.TYPE_BUILTIN_SPEAKER : "bluetooth".equals(route) ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO : AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
                    for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                        if (device.getType() == wanted || ("bluetooth".equals(route) && device.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET)) {
                            audio.setCommunicationDevice(device);
                            break;
                        }
                    }
                } else if ("bluetooth".equals(route)) {
                    audio.setSpeakerphoneOn(false);
                    audio.startBluetoothSco();
                    audio.setBluetoothScoOn(true);
                } else {
                    audio.stopBluetoothSco();
                    audio.setBluetoothScoOn(false);
                    audio.setSpeakerphoneOn("speaker".equals(route));
                }
            }
        } catch (Exception ignored) {
        }
        // Turn the screen off near the ear only for voice calls on the earpiece
        boolean wantProximity = inCall && !video && "earpiece".equals(route);
        // The lock is created once and held with a one-hour timeout. Repeated calls while it is
        // wanted keep the same lock. Where the device lacks proximity support, nothing is held and
        // the next call tries again.
        if (wantProximity && proximity == null) {
            PowerManager power = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
            if (power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximity = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "cydania:call");
                proximity.acquire(60 * 60 * 1000L);
            }
        } else if (!wantProximity && proximity != null) {
            if (proximity.isHeld()) proximity.release();
            proximity = null;
        }
        call.resolve();
    }

    @PluginMethod
    public void fullScreenAllowed(PluginCall call) {
        // Before Android 14 there is no per-app switch, so the result is reported as allowed.
        boolean allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || getContext().getSystemService(NotificationManager.class).canUseFullScreenIntent();
        JSObject result = new JSObject();
        result.put("allowed", allowed);
        call.resolve(result);
    }

    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        // Below Android 14 this does nothing but still resolves; NEW_TASK lets the settings screen
        // start from a non-activity context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + getContext().getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
        }
        call.resolve();
    }
}
