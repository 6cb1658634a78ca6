/*
 * Receives the alarm broadcast and passes its title, text and voice extras to Notifier.alarm,
 * using default Chinese strings when the title or text is missing.
 */
package com.dalnevio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** alarm broadcast => 弹通知 + 响一个 */
public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent it) {
    String title = it.getStringExtra("title");
    String text = it.getStringExtra("text");
    String voice = it.getStringExtra("voice");
    Notifier.alarm(ctx, title == null ? "该起床啦" : title, text == null ? "起床啦，别赖床啦" : text, voice);
  }
}
