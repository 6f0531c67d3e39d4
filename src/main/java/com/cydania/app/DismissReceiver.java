/*
 * Cancels the notification that has the tag given in the "tag" extra and id 1; without that extra
 * it does nothing.
 */
package com.cydania.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DismissReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String tag = intent.getStringExtra("tag");
    if (tag != null) context.getSystemService(NotificationManager.class).cancel(tag, 1);
  }
}
