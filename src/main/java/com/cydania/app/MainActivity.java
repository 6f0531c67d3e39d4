/*
 * Hosts the web app in a Capacitor bridge activity and registers the two native plugins. It runs
 * every intent, both the launch intent and those delivered later, through the same steps: stop
 * ringing on an answer or decline flag, cancel a replied-to notification, and hand the intent to
 * CydaNiaNativePlugin.remember. It also records in a static flag whether it is on screen.
 */
package com.cydania.app;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  /**
   * True from onStart to onStop. It is volatile because the messaging service reads it outside
   * this activity's lifecycle callbacks.
   */
  static volatile boolean visible;

  @Override
  public void onCreate(Bundle saved) {
    // Plugins are registered before super.onCreate, which builds the bridge that loads them.
    registerPlugin(CydaNiaNativePlugin.class);
    registerPlugin(ReelStudioPlugin.class);
    super.onCreate(saved);
    NativeNotifications.channels(this);
    stopRinging(getIntent());
    clearReplied(getIntent());
    CydaNiaNativePlugin.remember(getIntent());
    handleBack();
  }

  // System back asks the page first via a cancelable 'cydania:back' event;
  // if the page does not cancel it, falls back to WebView history, and
  // finally moves the task to the background instead of finishing.
  private void handleBack() {
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView web = getBridge().getWebView();
        web.evaluateJavascript(
          "!window.dispatchEvent(new Event('cydania:back', { cancelable: true }))",
          result -> {
            // dispatchEvent returns false once a listener calls preventDefault, and the script
            // negates that, so the JSON result "true" means the page handled back itself.
            if ("true".equals(result)) return;
            if (web.canGoBack()) {
              web.goBack();
            } else {
              moveTaskToBack(true);
            }
          });
      }
    });
  }

  private void stopRinging(Intent intent) {
    if (intent == null) return;
    if (intent.getBooleanExtra("cydania_answer", false)
      || intent.getBooleanExtra("cydania_decline", false)) {
      NativeNotifications.dismissCall(this);
      IncomingCallActivity.close();
    }
  }

  private void clearReplied(Intent intent) {
    String tag = intent == null ? null : intent.getStringExtra("cydania_replied_tag");
    if (tag == null) return;
    getSystemService(NotificationManager.class).cancel(tag, 1);
    // Removing the extra keeps a later pass over the same intent from cancelling the notification
    // again.
    intent.removeExtra("cydania_replied_tag");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Intents delivered to the existing instance go through the same handlers
    // as the launch intent.
    stopRinging(intent);
    clearReplied(intent);
    CydaNiaNativePlugin.remember(intent);
  }

  @Override
  public void onStart() {
    super.onStart();
    visible = true;
  }

  @Override
  public void onStop() {
    visible = false;
    super.onStop();
  }
}
