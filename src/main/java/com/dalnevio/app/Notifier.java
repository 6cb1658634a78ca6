package com.dalnevio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** 通知：普通消息，和闹钟提醒（闹铃声 + 可选语音播报）。 */
public class Notifier {
  private static final String MSG = "morph_msg", ALARM = "morph_alarm";
  // Each notification gets a new id, so a new one never replaces the last.
  private static final AtomicInteger ids = new AtomicInteger((int)(System.currentTimeMillis()/1000));

  public static void message(Context ctx, String title, String text){
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if(Build.VERSION.SDK_INT>=26) nm.createNotificationChannel(new NotificationChannel(MSG, "消息", NotificationManager.IMPORTANCE_DEFAULT));
    nm.notify(ids.incrementAndGet(), builder(ctx, MSG, title, text).build());
  }

  public static void alarm(Context ctx, String title, String text, String voice){
    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    Notification.Builder b = builder(ctx, ALARM, title, text);
    if(Build.VERSION.SDK_INT>=26){
      // From API 26 the channel, not the notification, carries sound and importance.
      NotificationChannel ch = new NotificationChannel(ALARM, "闹钟", NotificationManager.IMPORTANCE_HIGH);
      ch.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
      nm.createNotificationChannel(ch);
    } else b.setSound(sound, AudioManager.STREAM_ALARM).setPriority(Notification.PRIORITY_HIGH);
    nm.notify(ids.incrementAndGet(), b.build());
    if(voice!=null && !voice.isEmpty()) speak(ctx.getApplicationContext(), voice);
  }

  private static Notification.Builder builder(Context ctx, String channel, String title, String text){
    Notification.Builder b = Build.VERSION.SDK_INT>=26 ? new Notification.Builder(ctx, channel) : new Notification.Builder(ctx);
    return b.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(text).setAutoCancel(true);
  }

  /** Speaks once in Chinese, as AppBridge does, then shuts its engine down. */
  private static void speak(Context app, final String voice){
    final TextToSpeech[] t = new TextToSpeech[1];
    t[0] = new TextToSpeech(app, new TextToSpeech.OnInitListener(){ public void onInit(int s){
      if(s!=TextToSpeech.SUCCESS){ t[0].shutdown(); return; }
      try{ t[0].setLanguage(Locale.CHINESE); }catch(Exception e){}
      t[0].setOnUtteranceProgressListener(new UtteranceProgressListener(){
        public void onStart(String id){}
        public void onDone(String id){ t[0].shutdown(); }
        public void onError(String id){ t[0].shutdown(); }
      });
      t[0].speak(voice, TextToSpeech.QUEUE_FLUSH, null, "alarm");
    }});
  }
}
