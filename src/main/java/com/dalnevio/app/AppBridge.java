/*
 * Lets a page in the WebView call native speech output, speech recognition, notifications, the app
 * version code and daily alarms through @JavascriptInterface methods. Those methods run on a
 * WebView background thread, so work on the TTS engine, recognizer, activity and WebView is posted
 * to a main-looper handler. Asynchronous results go back through cb, which evaluates guarded
 * window.AndroidBridge_* calls with JSON-quoted strings. setAlarm schedules an AlarmReceiver
 * broadcast whose request code is the id's hashCode and records it in a SharedPreferences JSON
 * array. cancelAlarm rebuilds that code to cancel the alarm, and rescheduleAll re-registers every
 * record.
 */
package com.dalnevio.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Java 桥：暴露原生能力给网页（window.AndroidBridge）。 */
public class AppBridge {
  /**
   * SharedPreferences file whose "json" key holds the array of alarm records; the instance methods
   * and the static rescheduleAll share it.
   */
  private static final String PREFS = "morph_alarms";

  /**
   * ctx is the same object as act and is used where only a Context is needed.
   */
  private final Activity act; private final Context ctx; private final WebView web;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Assigned in the constructor, so it is non-null in every other method; the language is set only
   * if the engine reports successful initialization.
   */
  private TextToSpeech tts;
  /**
   * Null before the first start and after a start that finds no recognition engine.
   */
  private SpeechRecognizer recognizer;

  public AppBridge(Activity act, WebView web){
    this.act = act; this.ctx = act; this.web = web;
    // The engine is built on the application context, and a failing setLanguage is swallowed,
    // leaving the engine's default language.
    tts = new TextToSpeech(act.getApplicationContext(), new TextToSpeech.OnInitListener(){
      public void onInit(int s){ if(s==TextToSpeech.SUCCESS){ try{ tts.setLanguage(Locale.CHINESE);}catch(Exception e){} } }
    });
  }

  /* ---------- TTS ---------- */
  @JavascriptInterface
  public void tts(String text, String opts, float rate, float pitch){
    // A null text returns without any error callback; an empty string still reaches speak.
    if(text==null) return;
    main.post(new Runnable(){ public void run(){
      try{
        // A non-positive rate or pitch keeps the previous value; values set here are engine
        // settings and carry over to later calls.
        if(rate>0) tts.setSpeechRate(rate); if(pitch>0) tts.setPitch(pitch);
        // QUEUE_FLUSH drops any speech still playing or queued, so each call replaces the previous
        // one; API 21+ uses the overload that takes a Bundle and an utterance id.
        if(Build.VERSION.SDK_INT>=21) tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "ljmsg");
        else tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
      }catch(Exception e){ cb("window.AndroidBridge_onTTSError&&window.AndroidBridge_onTTSError("+js(e.getMessage())+")"); }
    }});
  }
  /**
   * Errors from stopping are swallowed and nothing is reported to the page.
   */
  @JavascriptInterface
  public void stopTts(){ main.post(new Runnable(){ public void run(){ try{ if(tts!=null) tts.stop(); }catch(Exception e){} }}); }

  /* ---------- 语音识别 ---------- */
  @JavascriptInterface
  public void startASR(){
    main.post(new Runnable(){ public void run(){
      try{
        // On API 23+ without microphone permission, it requests the permission and reports an
        // error at once; nothing here retries after the user grants it.
        if(Build.VERSION.SDK_INT>=23 && act.checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){
          act.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 51303);
          cb("window.AndroidBridge_onASRError&&window.AndroidBridge_onASRError("+js("没有麦克风权限")+")"); return;
        }
        // Destroys any earlier recognizer first, so only one exists at a time.
        if(recognizer!=null){ recognizer.destroy(); recognizer=null; }
        if(!SpeechRecognizer.isRecognitionAvailable(ctx)){
          cb("window.AndroidBridge_onASRError&&window.AndroidBridge_onASRError("+js("本机没有语音识别引擎")+")"); return;
        }
        recognizer = SpeechRecognizer.createSpeechRecognizer(ctx);
        recognizer.setRecognitionListener(new RecListener());
        // Free-form model, Chinese language and at most one result, which onResults reads at index
        // 0.
        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.CHINESE.toString());
        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        recognizer.startListening(i);
      }catch(Exception e){
        // A failure while creating or starting the recognizer is reported with the exception
        // message, or "" if there is none.
        cb("window.AndroidBridge_onASRError&&window.AndroidBridge_onASRError("+js(e.getMessage())+")");
      }
    }});
  }

  /**
   * Only final results and errors reach the page; the other callbacks are empty, so partial
   * results and volume levels are not reported.
   */
  private class RecListener implements RecognitionListener {
    public void onResults(Bundle b){
      ArrayList<String> r = b.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
      // A null or empty result list is sent as an empty string, so the page gets
      // AndroidBridge_onASR("") rather than an error.
      String s = (r!=null&&r.size()>0)? r.get(0) : "";
      cb("window.AndroidBridge_onASR&&window.AndroidBridge_onASR("+js(s)+")");
    }
    public void onError(int err){
      cb("window.AndroidBridge_onASRError&&window.AndroidBridge_onASRError("+js(asrErr(err))+")");
    }
    public void onReadyForSpeech(Bundle p){} public void onBeginningOfSpeech(){} public void onRmsChanged(float r){}
    public void onBufferReceived(byte[] b){} public void onEndOfSpeech(){} public void onPartialResults(Bundle p){} public void onEvent(int t, Bundle b){}
  }
  /**
   * Network and network-timeout share one message, and any unlisted code gets the generic failure
   * text.
   */
  private String asrErr(int e){
    switch(e){
      case SpeechRecognizer.ERROR_AUDIO: return "录音出错";
      case SpeechRecognizer.ERROR_CLIENT: return "识别已取消";
      case SpeechRecognizer.ERROR_NETWORK: case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "网络不可用";
      case SpeechRecognizer.ERROR_NO_MATCH: return "没听清，请再说一次";
      case SpeechRecognizer.ERROR_SERVER: return "识别服务不可用";
      case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "没有检测到说话";
      case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "识别忙，请稍候";
      case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "没有麦克风权限";
      default: return "识别失败";
    }
  }

  /**
   * Posts to the main thread, where evaluateJavascript must run; because callers guard with
   * window.f&&window.f(arg), a page without that handler sees no script error.
   */
  private void cb(final String js){ main.post(new Runnable(){ public void run(){ if(web!=null) web.evaluateJavascript(js, null);} }); }

  /**
   * Turns the text into a quoted, escaped JSON string literal that can be spliced into a callback
   * expression; null becomes "".
   */
  private static String js(String s){ return JSONObject.quote(s==null?"":s); }

  /* ---------- 通知 ---------- */
  @JavascriptInterface
  public void notify(String title, String text){ Notifier.message(ctx, title==null?"Morph":title, text==null?"":text); }

  /* ---------- 版本号 ---------- */
  @JavascriptInterface
  public String getVersionCode(){
    // API 28+ reads getLongVersionCode and older versions read the int field; any failure returns
    // "0".
    try{ PackageInfo p = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
      return Build.VERSION.SDK_INT >= 28 ? String.valueOf(p.getLongVersionCode()) : String.valueOf(p.versionCode);
    }catch(Exception e){ return "0"; }
  }

  /* ---------- 让用户手动补授权 ---------- */
  @JavascriptInterface
  public void requestNotifyPermission(){
    // Delegates only when the host activity is a MainActivity; otherwise the call does nothing.
    main.post(new Runnable(){ public void run(){
      if(act instanceof MainActivity) ((MainActivity)act).askNotifyPermission();
    }});
  }

  /* ---------- 闹钟（精确） ---------- */
  /** 设置(或更新)一个 HH:mm 精确提醒。返回 "ok:exact" / "ok:inexact" / "err:..." */
  @JavascriptInterface
  public String setAlarm(String id, int hour, int min, String label, String voice){
    // Any exception is returned as "err:" plus its message instead of propagating to JavaScript.
    try{
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      Intent i = new Intent(ctx, AlarmReceiver.class);
      // The label fills both title and text; a null label makes AlarmReceiver use its default
      // title and text.
      i.putExtra("title", label); i.putExtra("text", label); i.putExtra("voice", voice);
      // A null id is replaced by a random numeric string, which is also the id saved in the
      // record.
      if(id==null) id = String.valueOf(Math.random()*100000);
      // The request code is the id's hashCode, so a second call with the same id replaces the
      // earlier alarm, and cancelAlarm and rescheduleAll can derive the same code.
      int code = id.hashCode();
      // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent;
      // FLAG_IMMUTABLE is only added from API 23.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT>=23 ? PendingIntent.FLAG_IMMUTABLE : 0);
      PendingIntent pi = PendingIntent.getBroadcast(ctx, code, i, flags);

      // Calendar is lenient by default, so an out-of-range hour or minute rolls over instead of
      // throwing.
      Calendar c = Calendar.getInstance(); Calendar now = Calendar.getInstance();
      c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, min); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
      // Example: at 08:30, hour 7 and min 0 give 07:00 today, which is before now, so the alarm
      // moves to 07:00 tomorrow; hour 9 stays today.
      if(c.before(now)) c.add(Calendar.DAY_OF_YEAR, 1);  // 已过则明天

      boolean exact;
      // API 31+ depends on the exact-alarm permission; 23 to 30 use setExactAndAllowWhileIdle so
      // the alarm can fire in Doze, and older versions use setExact.
      if(Build.VERSION.SDK_INT>=31){
        if(!am.canScheduleExactAlarms()){
          // 没有精确闹钟权限：降级为近似提醒，返回值里注明 inexact
          am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
          exact = false;
        } else {
          am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
          exact = true;
        }
      } else if(Build.VERSION.SDK_INT>=23){
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi); exact=true;
      } else {
        am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi); exact=true;
      }
      // The record is saved only after scheduling succeeds, and its code lets rescheduleAll
      // rebuild the same PendingIntent.
      saveAlarm(id, hour, min, label, voice, code);
      return "ok:" + (exact ? "exact" : "inexact");
    }catch(Exception e){ return "err:"+e.getMessage(); }
  }
  @JavascriptInterface
  public void cancelAlarm(String id){
    try{
      // A null id throws here, and the catch swallows it, so no alarm or record changes.
      int code = id.hashCode();
      // Extras are not part of PendingIntent matching, so this intent without them still matches
      // the one setAlarm created with the same code.
      Intent i = new Intent(ctx, AlarmReceiver.class);
      // FLAG_NO_CREATE yields null instead of creating a PendingIntent when none exists; in that
      // case only the record is removed.
      int flags = PendingIntent.FLAG_NO_CREATE | (Build.VERSION.SDK_INT>=23 ? PendingIntent.FLAG_IMMUTABLE : 0);
      PendingIntent pi = PendingIntent.getBroadcast(ctx, code, i, flags);
      // Cancels the PendingIntent itself as well, so a later FLAG_NO_CREATE lookup for this code
      // finds nothing.
      if(pi!=null){ ((AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE)).cancel(pi); pi.cancel(); }
      removeAlarm(id);
    }catch(Exception e){}
  }
  /**
   * Returns the raw JSON array, "[]" when nothing was saved; each element has id, hour, minute,
   * title, voice and code.
   */
  @JavascriptInterface
  public String listAlarms(){ SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE); return sp.getString("json","[]"); }

  /* ---------- 应用控制 ---------- */
  @JavascriptInterface
  public void closeApp(){ main.post(new Runnable(){ public void run(){ act.finishAndRemoveTask(); }}); }
  /* ---------- 记录持久化 ---------- */
  private void saveAlarm(String id,int h,int m,String label,String voice,int code){
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try{
      // Copies every record with a different id, then appends the new one, so an id keeps one
      // record and an update moves it to the end.
      JSONArray a = new JSONArray(sp.getString("json","[]")); JSONArray na = new JSONArray();
      for(int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); if(!o.optString("id").equals(id)) na.put(o); }
      JSONObject o=new JSONObject(); o.put("id",id); o.put("hour",h); o.put("minute",m); o.put("title",label); o.put("voice",voice); o.put("code",code);
      na.put(o); sp.edit().putString("json", na.toString()).apply();
    }catch(Exception e){}
  }
  private void removeAlarm(String id){
    SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    try{
      // Same filter without appending, so every record with this id is dropped; an unknown id
      // rewrites the array unchanged.
      JSONArray a = new JSONArray(sp.getString("json","[]")); JSONArray na = new JSONArray();
      for(int i=0;i<a.length();i++){ JSONObject o=a.getJSONObject(i); if(!o.optString("id").equals(id)) na.put(o); }
      sp.edit().putString("json", na.toString()).apply();
    }catch(Exception e){}
  }
  /** 重排所有已记录的闹钟（用记录里的 code 精确重建 PendingIntent） */
  public static void rescheduleAll(Context ctx){
    // Static, so it needs only a Context; each record gets the same extras and flags setAlarm
    // uses, which replaces any existing alarm with that code.
    try{
      SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      JSONArray a = new JSONArray(sp.getString("json","[]"));
      AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
      for(int i=0;i<a.length();i++){
        JSONObject o=a.getJSONObject(i);
        // A record without a code falls back to its id's hashCode, which is how setAlarm derives
        // it.
        int code = o.optInt("code", o.optString("id").hashCode());
        Intent it = new Intent(ctx, AlarmReceiver.class);
        // optString gives "" for a missing title, so AlarmReceiver receives an empty string rather
        // than null and keeps it.
        it.putExtra("title", o.optString("title")); it.putExtra("text", o.optString("title")); it.putExtra("voice", o.optString("voice"));
        PendingIntent pi = PendingIntent.getBroadcast(ctx, code, it, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT>=23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        Calendar c=Calendar.getInstance(); Calendar now=Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY,o.optInt("hour")); c.set(Calendar.MINUTE,o.optInt("minute")); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0);
        // The next occurrence is computed again from the current time; one record that throws ends
        // the loop, because the try wraps all of it.
        if(c.before(now)) c.add(Calendar.DAY_OF_YEAR,1);
        // Same API-level choice as setAlarm, but nothing reports whether the alarm is exact.
        if(Build.VERSION.SDK_INT>=31){ if(am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi); else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi); }
        else if(Build.VERSION.SDK_INT>=23) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
        else am.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
      }
    }catch(Exception e){}
  }

  /**
   * Stops and releases the TTS engine and destroys the recognizer without nulling either field;
   * any exception is swallowed.
   */
  public void shutdown(){ try{ if(tts!=null){ tts.stop(); tts.shutdown(); } if(recognizer!=null) recognizer.destroy(); }catch(Exception e){} }
}
