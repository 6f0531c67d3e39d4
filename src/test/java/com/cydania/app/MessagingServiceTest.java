package com.cydania.app;

import static com.cydania.app.MainActivityTest.action;
import static com.cydania.app.MainActivityTest.call;
import static com.cydania.app.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;
import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private CydaNiaMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        // The Android system installs its keystore before the app runs.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        // Creates the service and runs its onCreate, then returns it.
        service = Robolectric.setupService(CydaNiaMessagingService.class);
        // Shadow of the service's NotificationManager, read by every test to see what was posted
        // or cancelled.
        notifications = shadowOf(service.getSystemService(NotificationManager.class));
    }

    private static RemoteMessage push(String... pairs) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Arguments go in key, value order: push("type", "call") gives the data type=call. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) builder.addData(pairs[i], pairs[i + 1]);
        return builder.build();
    }

    /** MainActivity with its bridge loaded, but off screen. */
    private static ActivityController<MainActivity> hidden() {
        // Pause then stop, so MainActivity.visible is false while the bridge stays loaded for
        // plugin calls.
        return launch().pause().stop();
    }

    private static PluginCall listen(MainActivity activity, String plugin, String event) {
        // The returned PluginCall collects one result for each event fired, in order.
        return activity.getBridge().invoke(plugin, "addListener", new JSObject().put("eventName", event));
    }

    private static List<String> texts(Notification notification) {
        List<String> texts = new ArrayList<>();
        for (NotificationCompat.MessagingStyle.Message message : NotificationCompat.MessagingStyle
                .extractMessagingStyleFromNotification(notification).getMessages()) {
            texts.add(message.getText().toString());
        }
        return texts;
    }

    @Test
    public void unknownAndMissingTypesGoToThePushPluginAndOnScreenPushesPostNothing() {
        MainActivity activity = launch().get();
        PluginCall received = listen(activity, "PushNotifications", "pushNotificationReceived");
        // A type the service does not know, such as "offer", and a missing type (next line) are
        // both forwarded to the PushNotifications plugin.
        service.onMessageReceived(push("type", "offer", "title", "Sale"));
        service.onMessageReceived(push("title", "Plain"));
        service.onMessageReceived(push("type", "call", "name", "Ana", "peer", "u1"));
        service.onMessageReceived(push("type", "message", "title", "Bo", "body", "hi", "peer", "u2"));

        // Only those two arrive; the call and message pushes received while on screen reach
        // neither the listener nor the tray.
        assertEquals(2, received.getResults().size());
        assertEquals("offer", received.getResults().get(0).optString("type"));
        assertEquals("Plain", received.getResults().get(1).optString("title"));
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void messagesOfOneGroupShowAsOneConversationThatMarkAsReadCancels() throws Exception {
        hidden();
        // Both pushes share group g1, so they must merge into the one notification tagged chat-g1
        // and keep their order, though the senders differ.
        service.onMessageReceived(push("type", "message", "title", "Bo", "body", "first", "peer", "u2", "group", "g1", "url", "/chats/g1"));
        service.onMessageReceived(push("type", "message", "title", "Cy", "body", "second", "peer", "u3", "group", "g1", "url", "/chats/g1"));

        assertEquals(1, notifications.size());
        Notification conversation = notifications.getNotification("chat-g1", 1);
        assertEquals(List.of("first", "second"), texts(conversation));
        // Tapping the conversation must open MainActivity with the push's url in EXTRA_URL.
        assertEquals("/chats/g1", shadowOf(conversation.contentIntent).getSavedIntent()
                .getStringExtra(CydaNiaNativePlugin.EXTRA_URL));

        action(conversation, "Mark as read").actionIntent.send();
        // The broadcast sent by the action is delivered on the main looper, so it has to run
        // before the cancel is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification("chat-g1", 1));
    }

    @Test
    public void previewIsDecryptedOnlyWhenOnAndValid() throws Exception {
        MainActivity activity = hidden().get();
        // publicKey is Base64 of the X.509 SubjectPublicKeyInfo encoding, which is why
        // X509EncodedKeySpec can rebuild it.
        String publicKey = call(activity, "notifyKey", new JSObject()).getResults().get(0).optString("publicKey");
        // The padding must match the one the app decrypts with, or the preview would not decrypt
        // and the body would be shown.
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        String preview = Base64.getEncoder().encodeToString(cipher.doFinal("secret text".getBytes(StandardCharsets.UTF_8)));

        service.onMessageReceived(push("type", "message", "title", "Bo", "body", "New message", "peer", "u2", "preview", preview));
        // With no group, the conversation is tagged by peer, and the decrypted preview replaces
        // the body.
        assertEquals(List.of("secret text"), texts(notifications.getNotification("chat-u2", 1)));

        // This preview is not a ciphertext made for the key, so the body text is shown instead.
        service.onMessageReceived(push("type", "message", "title", "Cy", "body", "New message", "peer", "u3", "preview", "bm90IHJzYQ=="));
        assertEquals(List.of("New message"), texts(notifications.getNotification("chat-u3", 1)));

        // With previews turned off, even a valid ciphertext is ignored.
        call(activity, "setPreview", new JSObject().put("enabled", false));
        service.onMessageReceived(push("type", "message", "title", "Di", "body", "New message", "peer", "u4", "preview", preview));
        assertEquals(List.of("New message"), texts(notifications.getNotification("chat-u4", 1)));
    }

    @Test
    public void callRingsFullScreenAndItsHangUpLeavesAMissedCallEvenOnScreen() {
        ActivityController<MainActivity> app = hidden();
        service.onMessageReceived(push("type", "call", "title", "Ana", "peer", "u1"));

        Notification ringing = notifications.getNotification(NativeNotifications.CALL_ID);
        // FLAG_INSISTENT makes the sound repeat until the notification is cancelled or answered.
        assertTrue((ringing.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(NativeNotifications.CHANNEL_CALLS, ringing.getChannelId());
        Intent screen = shadowOf(ringing.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Ana", screen.getStringExtra("name"));
        assertNotNull(action(ringing, "Answer"));
        assertNotNull(action(ringing, "Decline"));

        // The activity is started again, to show that a missed call is posted even while the app
        // is visible.
        app.start();
        service.onMessageReceived(push("type", "call-end", "name", "Ana", "peer", "u1"));
        assertNull(notifications.getNotification(NativeNotifications.CALL_ID));
        // With the ring cancelled, the missed call is the only notification left.
        Notification missed = notifications.getAllNotifications().get(0);
        assertEquals("missed_call", missed.category);
        assertEquals("Ana", missed.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void hangUpWithoutRingingPostsNothingAndFromAnotherPeerKeepsTheRing() {
        hidden();
        // Without a ringing call there is nothing to miss, so no notification is posted.
        service.onMessageReceived(push("type", "call-end", "name", "Ana", "peer", "u1"));
        assertEquals(0, notifications.size());

        service.onMessageReceived(push("type", "call", "name", "Ana", "peer", "u1"));
        // The hang-up is from peer u2 while u1 is ringing, so the ring must stay.
        service.onMessageReceived(push("type", "call-end", "name", "Bo", "peer", "u2"));
        assertNotNull(notifications.getNotification(NativeNotifications.CALL_ID));
    }

    @Test
    public void newTokenReachesTheWebLayer() {
        MainActivity activity = launch().get();
        PluginCall registration = listen(activity, "PushNotifications", "registration");
        service.onNewToken("token-1");
        // The token is sent to the web layer as the registration event's value field.
        assertEquals("token-1", registration.getResults().get(0).optString("value"));
    }

    @Test
    public void notifyKeyExportsOneKeyAndRejectsWithoutTheKeystore() {
        MainActivity activity = launch().get();
        String first = call(activity, "notifyKey", new JSObject()).getResults().get(0).optString("publicKey");
        // A Base64 X.509 RSA key of common sizes is well over 300 characters, so a short or empty
        // string fails here.
        assertTrue(first.length() > 300);
        // A second call must export the same key, not generate a new pair.
        assertEquals(first, call(activity, "notifyKey", new JSObject()).getResults().get(0).optString("publicKey"));

        Security.removeProvider("AndroidKeyStore");
        try {
            PluginCall rejected = call(activity, "notifyKey", new JSObject());
            assertTrue(rejected.getResults().isEmpty());
            // Without the provider the call is rejected with this message prefix and resolves
            // nothing.
            assertTrue(rejected.getErrorMessage(), rejected.getErrorMessage().startsWith("No notification key: "));
        } finally {
            // The provider is put back even if an assert fails, so later tests in the same JVM
            // still have the keystore.
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
