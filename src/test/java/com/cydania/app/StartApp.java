/*
 * The start: does what the launcher does, under Robolectric, the Android here. It installs the
 * keystore stand-in as the Android system installs its keystore, starts MainActivity with the
 * launcher intent, and prints the plugins that the bridge loaded and the notification channels
 * that exist. Run it with: mvn -B -q test -Dtest=StartApp
 */
package com.cydania.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        MainActivity activity = MainActivityTest.launch().get();
        System.out.println("Plugins loaded by the bridge: " + activity.getBridge().getPlugins().keySet());
        for (NotificationChannel channel : activity.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Notification channel: " + channel.getId() + " (" + channel.getName() + ")");
        }
    }
}
