package com.dalnevio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /* Helpers shared by the other tests: the app as its launcher starts it, reached as the page reaches it. */
  static MainActivity start(){ return Robolectric.buildActivity(MainActivity.class).setup().get(); }
  static WebView web(Activity a){ return (WebView)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0); }
  static AppBridge bridge(Activity a){ return (AppBridge) shadowOf(web(a)).getJavascriptInterface("AndroidBridge"); }
  static void idle(){ shadowOf(Looper.getMainLooper()).idle(); }
  static void assertCalled(Activity a, String fn, String arg){ assertEquals("window."+fn+"&&window."+fn+"(\""+arg+"\")", shadowOf(web(a)).getLastEvaluatedJavascript()); }
  static List<ShadowAlarmManager.ScheduledAlarm> alarms(Context c){ return shadowOf((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms(); }
  /** The alarm is at h:m:00, later than now and no more than a day away. */
  static void assertNext(long at, int h, int m){
    Calendar c = Calendar.getInstance(); c.setTimeInMillis(at);
    assertEquals(h, c.get(Calendar.HOUR_OF_DAY)); assertEquals(m, c.get(Calendar.MINUTE)); assertEquals(0, c.get(Calendar.SECOND));
    long ahead = at - System.currentTimeMillis();
    assertTrue(ahead > 0 && ahead <= 24*3600*1000L);
  }

  @Test
  public void startLoadsPageBindsBridgeAndAsksNotifyPermission() throws Exception {
    MainActivity a = start();
    WebView w = web(a);
    assertTrue(w.getSettings().getJavaScriptEnabled());
    assertEquals("file:///android_asset/index.html", shadowOf(w).getLastLoadedUrl());
    assertTrue(bridge(a) instanceof AppBridge);
    a.getAssets().open("index.html").close();
    ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, first.requestedPermissions);

    bridge(a).requestNotifyPermission(); idle();
    assertNotSame(first, shadowOf(a).getLastRequestedPermission());
    assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void ttsSpeaksAndStopTtsStops(){
    AppBridge b = bridge(start());
    b.tts("你好", "", 1.5f, 0.8f); idle();
    ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    assertEquals("你好", t.getLastSpokenText());
    b.stopTts(); idle();
    assertTrue(t.isStopped());
  }

  @Test
  public void startAsrAsksPermissionThenNeedsEngineThenForwardsResultsAndErrors(){
    MainActivity a = start(); AppBridge b = bridge(a);
    b.startASR(); idle();
    assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(a).getLastRequestedPermission().requestedPermissions);
    assertCalled(a, "AndroidBridge_onASRError", "没有麦克风权限");

    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    b.startASR(); idle();
    assertCalled(a, "AndroidBridge_onASRError", "本机没有语音识别引擎");

    ComponentName svc = new ComponentName("com.example.asr", "com.example.asr.AsrService");
    shadowOf(a.getPackageManager()).addServiceIfNotPresent(svc);
    shadowOf(a.getPackageManager()).addIntentFilterForService(svc, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    b.startASR(); idle();
    ShadowSpeechRecognizer r = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    Bundle res = new Bundle();
    res.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("打开灯")));
    r.triggerOnResults(res); idle();
    assertCalled(a, "AndroidBridge_onASR", "打开灯");
    r.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); idle();
    assertCalled(a, "AndroidBridge_onASRError", "没听清，请再说一次");
  }

  @Test
  public void versionCodeIsTheManifests(){ assertEquals("1", bridge(start()).getVersionCode()); }

  @Test
  public void setAlarmSchedulesNextTimeKeepsOneRecordPerIdAndCancelRemovesBoth() throws Exception {
    MainActivity a = start(); AppBridge b = bridge(a);
    // A minute ago has passed today, so the alarm goes to tomorrow.
    Calendar past = Calendar.getInstance(); past.add(Calendar.MINUTE, -1);
    int h = past.get(Calendar.HOUR_OF_DAY), m = past.get(Calendar.MINUTE);
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    assertEquals("ok:exact", b.setAlarm("a1", h, m, "吃药", "该吃药了"));
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertEquals("ok:inexact", b.setAlarm("a1", h, m, "喝水", ""));
    assertEquals(1, alarms(a).size());
    assertNext(alarms(a).get(0).triggerAtTime, h, m);
    JSONArray list = new JSONArray(b.listAlarms());
    assertEquals(1, list.length());
    assertEquals("喝水", list.getJSONObject(0).getString("title"));

    b.cancelAlarm("a1");
    assertTrue(alarms(a).isEmpty());
    assertEquals("[]", b.listAlarms());

    // An alarm set without an id is listed under one that cancels it.
    b.setAlarm(null, h, m, "吃药", "");
    b.cancelAlarm(new JSONArray(b.listAlarms()).getJSONObject(0).getString("id"));
    assertTrue(alarms(a).isEmpty());
    assertEquals("[]", b.listAlarms());
  }

  @Test
  public void closeAppFinishesAndDestroyShutsTtsDown(){
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    bridge(c.get()).closeApp(); idle();
    assertTrue(c.get().isFinishing());
    c.destroy();
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
  }
}
