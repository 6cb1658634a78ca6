package com.dalnevio.app;

import static com.dalnevio.app.MainActivityTest.*;
import static org.junit.Assert.*;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
  @Test
  public void bootRearmsEverySavedAlarm() throws Exception {
    MainActivity a = start(); AppBridge b = bridge(a);
    b.setAlarm("a1", 7, 0, "起床", "");
    b.setAlarm("a2", 22, 30, "睡觉", "");
    AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
    for(ShadowAlarmManager.ScheduledAlarm s : alarms(a)) am.cancel(s.operation);  // a reboot forgets them
    assertTrue(alarms(a).isEmpty());

    a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); idle();
    Set<String> at = new HashSet<>();
    for(ShadowAlarmManager.ScheduledAlarm s : alarms(a)){
      Calendar c = Calendar.getInstance(); c.setTimeInMillis(s.triggerAtTime);
      int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
      assertNext(s.triggerAtTime, h, m); at.add(h+":"+m);
    }
    assertEquals(new HashSet<>(Arrays.asList("7:0", "22:30")), at);

    // On API 23 to 30 the replayed alarms are exact, as setAlarm made them.
    for(ShadowAlarmManager.ScheduledAlarm s : alarms(a)) am.cancel(s.operation);
    int sdk = Build.VERSION.SDK_INT;
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
    try{ a.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); idle(); }
    finally{ ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk); }
    assertEquals(2, alarms(a).size());
    for(ShadowAlarmManager.ScheduledAlarm s : alarms(a)) assertEquals(ShadowAlarmManager.WINDOW_EXACT, s.getWindowLengthMs());
  }
}
