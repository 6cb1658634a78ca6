package com.dalnevio.app;

import static com.dalnevio.app.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class NotifierTest {
  static List<Notification> posted(Context c){ return shadowOf((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications(); }
  static void assertShown(Notification n, String title, String text){
    assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE)); assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void notifyPostsEachMessageWithDefaultsForNull(){
    MainActivity a = start();
    bridge(a).notify("标题", "内容");
    assertShown(posted(a).get(0), "标题", "内容");
    bridge(a).notify(null, null);
    assertEquals(2, posted(a).size());  // the second does not replace the first
    List<Notification> all = posted(a);
    assertShown(all.get("Morph".equals(all.get(0).extras.getString(Notification.EXTRA_TITLE)) ? 0 : 1), "Morph", "");
  }

  @Test
  public void firedAlarmNotifiesWithAlarmSoundAndSpeaksVoice() throws Exception {
    MainActivity a = start();
    Calendar soon = Calendar.getInstance(); soon.add(Calendar.HOUR_OF_DAY, 1);
    bridge(a).setAlarm("a1", soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), "吃药", "该吃药了");
    alarms(a).get(0).operation.send(); idle();

    Notification n = posted(a).get(0);
    assertShown(n, "吃药", "吃药");
    NotificationChannel ch = ((NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(n.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, ch.getImportance());
    assertEquals(AudioAttributes.USAGE_ALARM, ch.getAudioAttributes().getUsage());
    ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    t.getOnInitListener().onInit(TextToSpeech.SUCCESS); idle();
    assertEquals("该吃药了", t.getLastSpokenText());
    assertTrue(t.isShutdown());
  }

  @Test
  public void alarmWithoutExtrasUsesDefaultsAndSpeaksNothing(){
    Context c = RuntimeEnvironment.getApplication();
    c.sendBroadcast(new Intent(c, AlarmReceiver.class)); idle();
    assertShown(posted(c).get(0), "该起床啦", "起床啦，别赖床啦");
    assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
  }
}
