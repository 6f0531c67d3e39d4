/*
 * Stand-in for Capacitor's BridgeActivity, the activity that hosts the web layer. It keeps the
 * plugin classes given to registerPlugin; onCreate makes the Bridge with them and with the plugins
 * installed with the web layer (here the push plugin), and shows the bridge's WebView.
 */
package com.getcapacitor;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends ComponentActivity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Class<? extends Plugin>> plugins = new ArrayList<>(initialPlugins);
        plugins.add(PushNotificationsPlugin.class);
        bridge = new Bridge(this, plugins);
        setContentView(bridge.getWebView());
    }

    public Bridge getBridge() {
        return bridge;
    }
}
