/*
 * Stand-in for Capacitor's push notifications plugin, installed with the web layer and loaded by
 * the bridge as "PushNotifications". The messaging service hands it the pushes and tokens that it
 * does not handle natively; they reach the web layer as retained events.
 */
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {
    /**
     * Set by load; while it is null no bridge runs and there is no web layer to hand anything to.
     */
    private static PushNotificationsPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    public static void sendRemoteMessage(RemoteMessage message) {
        if (instance == null) return;
        JSObject data = new JSObject();
        for (Map.Entry<String, String> entry : message.getData().entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }
        instance.notifyListeners("pushNotificationReceived", data, true);
    }

    public static void onNewToken(String token) {
        if (instance == null) return;
        instance.notifyListeners("registration", new JSObject().put("value", token), true);
    }
}
