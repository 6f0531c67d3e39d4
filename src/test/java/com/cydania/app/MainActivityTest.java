package com.cydania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchHostsTheWebLayerWithThePlugins() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        Bridge bridge = activity.getBridge();
        assertTrue(bridge.getPlugins().keySet().toString(),
                bridge.getPlugins().keySet().containsAll(java.util.List.of("CydaNiaNative", "ReelStudio", "PushNotifications")));
        assertEquals(3, activity.getSystemService(NotificationManager.class).getNotificationChannels().size());
    }
}
