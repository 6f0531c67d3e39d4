/*
 * Routes incoming FCM data messages by their "type" field. Unrecognized types are passed to the
 * Capacitor push plugin. "call-end" is always handled natively. "call" and "message" produce
 * native notifications only when MainActivity is not on screen. New tokens are also forwarded to
 * the plugin.
 */
package com.cydania.app;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CydaNiaMessagingService extends FirebaseMessagingService {

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Map<String, String> d = message.getData();
    String type = d.get("type");

    // A missing type is null, which matches none of these strings, so the message goes to the
    // plugin.
    boolean native_ = "message".equals(type) || "call".equals(type) || "call-end".equals(type);
    if (!native_) {
      PushNotificationsPlugin.sendRemoteMessage(message);
      return;
    }

    if ("call-end".equals(type)) {
      NativeNotifications.callEnded(this, d.get("name"), d.get("peer"));
      return;
    }

    // In the foreground, call and message pushes stop here; they reach neither a native
    // notification nor the plugin.
    if (MainActivity.visible) return;

    if ("call".equals(type)) {
      String caller = d.get("name");
      // The "title" field is used when "name" is absent.
      NativeNotifications.showCall(this, caller == null ? d.get("title") : caller, d.get("peer"));
      return;
    }

    // Use the decrypted preview when previews are enabled and it is non-empty,
    // otherwise the plain body.
    String body = d.get("body");
    if (NativeNotifications.previewOn(this)) {
      String preview = NotificationKeys.decrypt(d.get("preview"));
      if (preview != null && !preview.isEmpty()) body = preview;
    }

    NativeNotifications.showMessage(
      this,
      d.get("title"),
      body,
      d.get("url"),
      d.get("peer"),
      d.get("group")
    );
  }

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    PushNotificationsPlugin.onNewToken(token);
  }
}
