/*
 * Robolectric tests that check MainActivity as the host of the Capacitor bridge: what exists after
 * launch, how notification actions reach the web layer, how Back is handled and the static visible
 * flag. Each test drives the activity through an ActivityController, calls plugin methods on the
 * bridge by plugin name and reads back the PluginCall's results. Intents that a tap on a
 * notification would send are taken out of its PendingIntents with Robolectric shadows.
 * MessagingServiceTest and NativePluginTest import the helpers launch, call and action, so
 * changing their signatures breaks those tests too.
 */
package com.cydania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static ActivityController<MainActivity> launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in order, so the returned
        // activity is resumed and its bridge is loaded before any plugin call.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static ActivityController<MainActivity> launch() {
        // The intent a home-screen launcher sends, with no launch action attached.
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static PluginCall call(MainActivity activity, String method, JSObject options) {
        return activity.getBridge().invoke("CydaNiaNative", method, options);
    }

    static JSObject taken(MainActivity activity) {
        // Takes the first result only; an empty JSObject means nothing was pending, which is how
        // the tests check that an action is handed out just once.
        return call(activity, "takeLaunchAction", new JSObject()).getResults().get(0);
    }

    static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            // Action titles are CharSequences, so contentEquals compares text and not String
            // identity.
            if (title.contentEquals(action.title)) return action;
        }
        // Failing with the missing title makes a renamed button show up clearly in the test
        // report.
        throw new AssertionError("No action " + title);
    }

    @Test
    public void launchHostsTheWebLayerWithThePluginsAndChannels() {
        MainActivity activity = launch().get();
        // The bridge must register all three plugins by these exact names.
        assertTrue(activity.getBridge().getPlugins().keySet().containsAll(
                List.of("CydaNiaNative", "ReelStudio", "PushNotifications")));
        assertTrue(activity.getBridge().getWebView().isAttachedToWindow());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        for (String channel : new String[] { "messages", "calls", "updates" }) {
            assertNotNull(channel, manager.getNotificationChannel(channel));
        }
    }

    @Test
    public void answerStopsTheRingAndIsTakenOnceAfterAPlainLaunch() {
        Context context = RuntimeEnvironment.getApplication();
        NativeNotifications.showCall(context, "Ana", "u1");
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The ringing call always uses the fixed id CALL_ID, so it can be looked up without a tag.
        Notification ringing = shadowOf(manager).getNotification(NativeNotifications.CALL_ID);
        Intent answer = shadowOf(action(ringing, "Answer").actionIntent).getSavedIntent();
        // The call screen is opened from the notification's own full-screen intent, so that Answer
        // can be checked to finish it.
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class,
                shadowOf(ringing.fullScreenIntent).getSavedIntent()).setup().get();

        ActivityController<MainActivity> controller = launch(answer);
        // Runs the work queued on the main looper, so the cancel and finish are done before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(manager).getNotification(NativeNotifications.CALL_ID));
        assertTrue(screen.isFinishing());
        // A plain launch delivered later leaves the pending action alone.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));

        JSObject action = taken(controller.get());
        assertEquals("/chats/", action.optString("url"));
        assertTrue(action.optBoolean("answer"));
        assertFalse(action.optBoolean("decline"));
        // A second take returns an empty object because the first one consumed the action.
        assertEquals(0, taken(controller.get()).length());
    }

    @Test
    public void replyWithAListenerFiresLaunchActionAndCancelsTheConversation() {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        // A launchAction listener is registered before the reply arrives, so the action goes to
        // the listener and is not stored for takeLaunchAction.
        PluginCall listener = call(activity, "addListener", new JSObject().put("eventName", "launchAction"));
        NativeNotifications.showMessage(activity, "Bo", "hi", "/chats/g1", "u2", "g1");
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // A message notification is tagged "chat-" plus its group, with id 1.
        Notification.Action reply = action(shadowOf(manager).getNotification("chat-g1", 1), "Reply");
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence(NativeNotifications.REPLY_KEY, "on my way");
        // Fills in the reply the way the system would when the user types into the notification.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);

        controller.newIntent(intent);
        assertNull(shadowOf(manager).getNotification("chat-g1", 1));
        assertEquals(1, listener.getResults().size());
        JSObject action = listener.getResults().get(0);
        assertEquals("on my way", action.optString("reply"));
        assertEquals("u2", action.optString("from"));
        assertEquals("g1", action.optString("group"));
        // The listener already received the action, so nothing is left to take.
        assertEquals(0, taken(activity).length());
    }

    private static void back(MainActivity activity, String pageResult) {
        activity.getOnBackPressedDispatcher().onBackPressed();
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        // Back must first ask the page by evaluating script that mentions cydania:back.
        assertTrue(web.getLastEvaluatedJavascript().contains("cydania:back"));
        ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
        // Returns the page's answer: "true" means the page handled Back, and "false" leaves the
        // decision to the native side.
        callback.onReceiveValue(pageResult);
    }

    @Test
    public void backGoesToThePageThenHistoryThenMovesTheTaskBack() {
        MainActivity activity = launch().get();
        WebView web = activity.getBridge().getWebView();

        // The page handled it, so there is no history step and the task stays in front.
        back(activity, "true");
        assertEquals(0, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(web).setCanGoBack(true);
        // The page declined and the WebView has history, so Back goes one step back in the
        // WebView.
        back(activity, "false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());

        shadowOf(web).setCanGoBack(false);
        // With no history left, Back moves the task to the background instead of finishing it.
        back(activity, "false");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void onScreenFromStartToStop() {
        ActivityController<MainActivity> controller = launch();
        // visible is static, so it is shared by every MainActivity in the process and tracks the
        // last start or stop.
        assertTrue(MainActivity.visible);
        controller.pause().stop();
        assertFalse(MainActivity.visible);
        controller.start();
        assertTrue(MainActivity.visible);
    }
}
