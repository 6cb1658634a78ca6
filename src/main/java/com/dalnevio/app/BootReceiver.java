package com.dalnevio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** 开机后 AlarmManager 已清空：按记录重排所有闹钟 */
public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctx, Intent it) { AppBridge.rescheduleAll(ctx); }
}
