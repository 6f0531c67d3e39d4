/*
 * Shows a full-screen incoming-call screen, built in code, that can appear over the lock screen
 * and turn the screen on. The caller name comes from the "name" extra and falls back to "Someone".
 * Answer and Decline both call NativeNotifications.dismissCall, then reopen MainActivity at
 * "/chats/" with a "cydania_answer" or "cydania_decline" extra, and finish. If nobody presses
 * anything, a 45-second timer ends the screen. The static current reference lets MainActivity
 * close the screen when an answer or decline arrives by another route.
 */
package com.cydania.app;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IncomingCallActivity extends Activity {

  /**
   * The most recently created instance. It is cleared in onDestroy only while it still points at
   * that instance.
   */
  private static IncomingCallActivity current;

  private final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * The static is copied to a local first, so a concurrent onDestroy clearing it cannot cause a
   * null dereference. finish runs on the UI thread, so callers on any thread can use this.
   */
  static void close() {
    IncomingCallActivity c = current;
    if (c != null) c.runOnUiThread(c::finish);
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    current = this;

    // Activity.setShowWhenLocked and setTurnScreenOn exist only from API 27; older releases use
    // the equivalent window flags.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      );
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    String name = getIntent().getStringExtra("name");

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setBackgroundColor(Color.parseColor("#0D1326"));
    root.setPadding(48, 160, 48, 96);

    TextView label = text("CydaNia call", 16, "#9CA3AF");
    TextView nameView = text(name == null || name.isEmpty() ? "Someone" : name, 34, "#FFFFFF");
    nameView.setPadding(0, 24, 0, 24);
    TextView status = text("Incoming call…", 18, "#C4B5FD");

    root.addView(label);
    root.addView(nameView);
    root.addView(status);
    // A zero-height spacer with weight 1 takes all the spare height, which pushes the button row
    // to the bottom.
    root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

    LinearLayout actions = new LinearLayout(this);
    actions.setOrientation(LinearLayout.HORIZONTAL);
    actions.setGravity(Gravity.CENTER);
    Button decline = button("Decline", "#DC2626");
    Button answer = button("Answer", "#16A34A");
    // With width 0 and weight 1 the two buttons split the row equally; the height is 168 pixels.
    LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(0, 168, 1);
    weight.setMargins(16, 0, 16, 0);
    actions.addView(decline, weight);
    actions.addView(answer, weight);
    root.addView(actions, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    setContentView(root);

    decline.setOnClickListener(v -> decline());
    answer.setOnClickListener(v -> answer());

    // After 45000 ms (45 s) end() runs, unless onDestroy has already removed the callback.
    handler.postDelayed(this::end, 45000);
  }

  private void answer() {
    NativeNotifications.dismissCall(this);

    KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
    // requestDismissKeyguard exists only from API 26; on older releases the keyguard is left as it
    // is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && km != null) km.requestDismissKeyguard(this, null);

    startActivity(new Intent(this, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("cydania_url", "/chats/")
      .putExtra("cydania_answer", true));
    finish();
  }

  private void decline() {
    NativeNotifications.dismissCall(this);
    startActivity(new Intent(this, MainActivity.class)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
      .putExtra("cydania_url", "/chats/")
      .putExtra("cydania_decline", true));
    finish();
  }

  private void end() {
    NativeNotifications.dismissCall(this);
    finish();
  }

  @Override
  protected void onDestroy() {
    if (current == this) current = null;
    // Drops the pending timeout, so end() cannot run against a destroyed activity and call
    // dismissCall a second time.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private TextView text(String value, int sp, String color) {
    TextView t = new TextView(this);
    t.setText(value);
    t.setTextSize(sp);
    t.setTextColor(Color.parseColor(color));
    t.setGravity(Gravity.CENTER);
    return t;
  }

  private Button button(String label, String color) {
    Button b = new Button(this);
    b.setText(label);
    b.setTextColor(Color.WHITE);
    b.setTextSize(18);
    b.setAllCaps(false);
    GradientDrawable bg = new GradientDrawable();
    bg.setColor(Color.parseColor(color));
    bg.setCornerRadius(96);
    b.setBackground(bg);
    return b;
  }
}
