package com.zenvidex.vfnp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Locale;
import java.util.Set;

public class MainActivity extends Activity
{
  public String voiceText = "";
  private AlertDialog languageDialog = null;
  private Handler voiceHandler = new Handler();
  public Handler timeoutHandler = new Handler();

  Animation fadeAnimation = null;
  Intent recognizerIntent = null;
  public SpeechRecognizer speechRecognizer = null;

  AlertDialog deviceDialog = null;
  String selectedDevice = null;

  public Runnable voiceTimeoutTask = new Runnable()
  {
    @Override
    public void run()
    {
      try
      {
        Util.log("Set Voice Control llamado: " + voiceTimeoutTask.toString());

        ((TextView) Util.mainActivity.findViewById(R.id.textViewMsg))
            .setText(Util.mainActivity.getString(R.string.GoogleError));

        Util.mainActivity.speechRecognizer.cancel();
        Util.errorCount++;
        if (Util.errorCount >= Util.maxErrors)
        {
          showNextNotification();
          ((TextView) Util.mainActivity.findViewById(R.id.textViewMsg))
              .setText(Util.mainActivity.getString(R.string.TooManyErrors));
          ((ImageButton) Util.mainActivity.findViewById(R.id.imageButtonX)).setVisibility(View.VISIBLE);
        }
        else
        {
          // Retry the question that was being asked
          if (Util.voiceMode == 1)
          {
            askReplyYesNo();
          }
          if (Util.voiceMode == 2)
          {
            askReadLater();
          }
          if (Util.voiceMode == 3)
          {
            askSendOrCancel();
          }
        }
      }
      catch (Exception e)
      {
        Util.log("Exception setVoiceControl: " + e.getMessage());
      }
    }
  };

  private Runnable startRecognitionTask = new Runnable()
  {
    @Override
    public void run()
    {
      try
      {
        Util.log("reconociendo voz...: " + Util.voiceMode);

        if (SpeechRecognizer.isRecognitionAvailable(getApplicationContext()))
        {
          Util.log("reconocedor available");

          if (speechRecognizer != null)
          {
            Util.log("sr != null");
            speechRecognizer.destroy();
            speechRecognizer = null;
            startSpeechRecognition();
          }
          else
          {
            Util.log("sr = null");
            startSpeechRecognition();
          }
        }
        timeoutHandler.removeCallbacksAndMessages(voiceTimeoutTask);
        timeoutHandler.postDelayed(voiceTimeoutTask, 14000L);
      }
      catch (Exception e)
      {
        Util.log("Exception voz: " + e.getMessage());

        if (Util.notifications.size() > 0)
          Util.notifications.remove(0);

        Util.reset();
      }
    }
  };

  private void showLanguageDialog()
  {
    final CharSequence[] items =
        { "DEFAULT", "ENGLISH", "ESPA\u0421OL", "DEUTSCH", "FRANCAIS", "ITALIANO" };
    AlertDialog.Builder lb = new AlertDialog.Builder(Util.mainActivity);
    lb.setTitle("Select your language");

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        Util.log("Idioma seleccionado: " + which);
        Util.counter = which;
        languageDialog.dismiss();
        applyLanguage();
        Util.mainActivity.recreate();
      }
    };
    lb.setItems(items, listener);
    languageDialog = lb.create();
    languageDialog.show();
  }

  private void speakMessage()
  {
    Util.log("Util.mensajeALeer: " + Util.currentText);

    Util.log("leyendo mensje");

    int res = Util.tts.speak(Util.currentText, TextToSpeech.QUEUE_ADD, null);
    if (res == TextToSpeech.ERROR)
    {
      Util.log("Error en speak");
      if (Util.accService != null)
      {
        Util.accService.initTts();
        try
        {
          Thread.sleep(3000);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        Util.tts.speak(Util.currentText, TextToSpeech.QUEUE_ADD, null);
      }
    }
  }

  private void applyLanguage()
  {
    Context context = Util.mainActivity.getApplicationContext();

    if (Util.tts == null)
    {
      Util.log("tts a null");
      return;
    }

    switch (Util.counter)
    {
    case 0:
      Util.tts.setLanguage(Locale.getDefault());
      Configuration config = new Configuration();
      config.locale = Locale.getDefault();
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    case 1:
      Util.tts.setLanguage(Locale.ENGLISH);
      config = new Configuration();
      config.locale = Locale.ENGLISH;
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    case 2:
      Util.tts.setLanguage(new Locale("es", "es"));
      config = new Configuration();
      config.locale = new Locale("es", "es");
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    case 3:
      Util.tts.setLanguage(Locale.GERMAN);
      config = new Configuration();
      config.locale = Locale.GERMAN;
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    case 4:
      Util.tts.setLanguage(Locale.FRENCH);
      config = new Configuration();
      config.locale = Locale.FRENCH;
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    case 5:
      Util.tts.setLanguage(Locale.ITALIAN);
      config = new Configuration();
      config.locale = Locale.ITALIAN;
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    }

    SharedPreferences idioma = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor idiomaEditor = idioma.edit();
    idiomaEditor.putInt("idioma", Util.counter);
    idiomaEditor.commit();
  }

  private void openSettings()
  {
    Intent prefs = new Intent(this, AccPreferenceActivity.class);
    startActivityForResult(prefs, 500);
  }

  private void startSpeechRecognition()
  {
    Util.log("startSR()");
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
    SpeechListener listener = new SpeechListener();
    speechRecognizer.setRecognitionListener(listener);
    recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    switch (Util.counter)
    {
    case 0:
      break;
    case 1:
      Util.tts.setLanguage(Locale.ENGLISH);
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
      break;
    case 2:
      Util.tts.setLanguage(new Locale("spa"));
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES");
      break;
    case 3:
      Util.tts.setLanguage(Locale.GERMAN);
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
      break;
    case 4:
      Util.tts.setLanguage(Locale.FRENCH);
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR");
      break;
    case 5:
      Util.tts.setLanguage(Locale.ITALIAN);
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
      break;
    }
    recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
        Util.mainActivity.getString(R.string.VoiceRecognitionMessage));
    speechRecognizer.startListening(recognizerIntent);
    Util.log("start listening llamado");
  }

  public void showRemoveDeviceDialog()
  {
    String[] devices = new String[Util.history.size()];
    int i = 0;
    for (String string : Util.history)
    {
      devices[i] = string;
      Util.log("dispositivo: " + devices[i]);
      i++;
    }

    AlertDialog.Builder lb = new AlertDialog.Builder(Util.mainActivity);
    lb.setTitle("Select one to Remove");

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        Util.log("Dispositivo seleccionado: " + which);
        selectedDevice = devices[which];
        Util.log("Dispositivo seleccionado: " + selectedDevice.toString());
        Util.history.remove(selectedDevice);
        saveDevices();
      }
    };
    lb.setItems(devices, listener);
    deviceDialog = lb.create();
    deviceDialog.show();
  }

  public void showNextNotification()
  {
    if (Util.notifications.size() > 0)
    {
      try
      {
        Util.notifications.remove(0);
        if (Util.mainActivity != null)
          Util.mainActivity.updateNotificationList();

        Util.reset();
      }
      catch (Exception e)
      {
        Util.log("Exception animate: " + e.getMessage());

        Util.notifications.remove(0);
        if (Util.mainActivity != null)
          Util.mainActivity.updateNotificationList();
        Util.reset();
      }
    }
  }

  public void saveDevices()
  {
    SharedPreferences dispositivos = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = dispositivos.edit();

    int i = 0;
    for (String string : Util.history)
    {
      editor.putString("device" + i, string);
      i++;
    }

    // Clear the remaining of the five device slots
    if (i < 5)
    {
      int acum = i;
      for (i = acum; i < 5; i++)
      {
        editor.putString("device" + i, "");
      }
    }

    editor.commit();
  }

  public void showAddDeviceDialog()
  {
    if (Util.voiceEnabled == false)
    {
      Toast.makeText(getApplicationContext(), getString(R.string.SetAutomaticaly), Toast.LENGTH_LONG).show();
      return;
    }

    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    if (!mBluetoothAdapter.isEnabled())
    {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBtIntent, 1000);
    }

    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    String[] devices = new String[pairedDevices.size()];
    final BluetoothDevice[] bdevices = new BluetoothDevice[pairedDevices.size()];
    int count = 0;

    if (pairedDevices.size() > 0)
    {
      // Only offer paired devices that are not stored yet
      for (BluetoothDevice bt : pairedDevices)
      {
        boolean found = false;
        for (String dd : Util.history)
        {
          if (dd.equals(bt.getName()))
          {
            found = true;
            break;
          }
        }
        if (!found)
        {
          devices[count] = bt.getName();
          bdevices[count] = bt;
          Util.log("dispositivo: " + bt.getName());
          count++;
        }
      }
    }

    String[] devices2 = new String[count];
    for (int i = 0; i < count; i++)
    {
      devices2[i] = devices[i];
    }

    AlertDialog.Builder lb = new AlertDialog.Builder(Util.mainActivity);
    lb.setTitle("Select one to Add");

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        Util.log("Dispositivo seleccionado: " + which);
        selectedDevice = bdevices[which].getName();
        Util.log("Dispositivo seleccionado: " + selectedDevice.toString());
        Util.history.add(selectedDevice);
        saveDevices();
      }
    };
    lb.setItems(devices2, listener);
    deviceDialog = lb.create();
    deviceDialog.show();
  }

  protected void loadPreferences()
  {
    Util.log("leer");
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    Util.logToFile = pref.getBoolean("debug", Util.logToFile);
    if (Util.accService != null)
      Util.accService.readPreferences();
  }

  public void hideVoicePanel()
  {
    voiceHandler.removeCallbacksAndMessages(startRecognitionTask);
    timeoutHandler.removeCallbacksAndMessages(voiceTimeoutTask);
    ((LinearLayout) Util.mainActivity.findViewById(R.id.voz)).setVisibility(View.GONE);
  }

  protected void openRatingPage()
  {
    Util.log("rate");
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.zenvidex.vfnp"));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    startActivity(i);
  }

  public void askSendOrCancel()
  {
    Util.log("reconoceVozEnviarSiNo");
    while (Util.tts.isSpeaking())
    {
    }
    try
    {
      Thread.sleep(1000);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    Util.tts.speak(getString(R.string.EnviarSiNoCancelar) + ".", TextToSpeech.QUEUE_ADD, null);
    while (Util.tts.isSpeaking())
    {
    }
    Util.voiceMode = 3;
    voiceHandler.removeCallbacksAndMessages(startRecognitionTask);
    voiceHandler.post(startRecognitionTask);
  }

  public void askReadLater()
  {
    Util.log("reconoceVozMensaje");
    while (Util.tts.isSpeaking())
    {
    }
    try
    {
      Thread.sleep(1000);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    Util.tts.speak(getString(R.string.HableDespues) + ".", TextToSpeech.QUEUE_FLUSH, null);
    while (Util.tts.isSpeaking())
    {
    }
    Util.voiceMode = 2;
    voiceHandler.removeCallbacksAndMessages(startRecognitionTask);
    voiceHandler.post(startRecognitionTask);
  }

  public void askReplyYesNo()
  {
    if (Util.sendEnabled == false)
    {
      Util.log("** No deber\u043da entrar aqui - salimos de contestar mensaje");
      Util.reset();
      return;
    }

    if (Util.hasPendingDialog() == false)
    {
      Util.log("No podemos responder ya que no tenemos accci\u0443n guardada: " + Util.contactName + " - " + Util.senderNumber);
      showNextNotification();
      return;
    }

    Util.log("reconoceVozSiNo");
    while (Util.tts.isSpeaking())
    {
    }
    try
    {
      Thread.sleep(1000);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    Util.tts.speak(getString(R.string.ContestarSiNo) + " ", TextToSpeech.QUEUE_FLUSH, null);
    while (Util.tts.isSpeaking())
    {
    }
    Util.voiceMode = 1;
    voiceHandler.removeCallbacksAndMessages(startRecognitionTask);
    voiceHandler.post(startRecognitionTask);
  }

  public void releaseScreenLock()
  {
    Util.log("release screen");
    Window window = this.getWindow();
    window
        .clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  protected void openNotificationSettings()
  {
    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
  }

  public void unlockScreen()
  {
    Util.log("unlock screen");
    Window window = this.getWindow();
    window
        .addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  public void updateNotificationList()
  {
    Util.log("actividad update");
    try
    {
      NotifConInfo[] item = new NotifConInfo[Util.notifications.size()];
      NotifIconAdapter adapter = new NotifIconAdapter(this, Util.notifications.toArray(item));
      ListView lv = (ListView) findViewById(R.id.list);
      lv.setAdapter(adapter);
    }
    catch (Exception e)
    {
      Util.log("Exception: " + e.getMessage());
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    Util.log("onCreate");

    Util.mainActivity = this;

    loadPreferences();
    Util.log("cargando packages");

    Util.packagesLoading = true;
    Util.installedApps = Util.getLauncherApps();
    if (Util.accService == null)
    {
      Util.log("servicio nulo");
      new AlertDialog.Builder(this).setMessage(getString(R.string.EnableAccessibility)).setCancelable(false)
          .setPositiveButton("OK", new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
              openNotificationSettings();
            }
          }).create().show();
    }

    try
    {
      android.content.pm.PackageInfo x = getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
      Util.log("Whatsapp Version: " + x.versionName);
      x = getPackageManager().getPackageInfo("com.zenvidex.vfnp", PackageManager.GET_META_DATA);
      Util.log("Voice for Notifications Pro Version: " + x.versionName);
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }

    fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fadebutton);

    applyLanguage();

    LinearLayout voz = (LinearLayout) Util.mainActivity.findViewById(R.id.voz);
    voz.setVisibility(View.GONE);

    final ImageButton imageButtonX = (ImageButton) findViewById(R.id.imageButtonX);
    imageButtonX.setVisibility(View.GONE);
    imageButtonX.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ((LinearLayout) Util.mainActivity.findViewById(R.id.voz)).setVisibility(View.GONE);
      }
    });

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel mChannel = new NotificationChannel("general", "General", NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription("General");
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.GREEN);
        mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
        mChannel.enableVibration(true);
        notificationManager.createNotificationChannel(mChannel);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    getMenuInflater().inflate(R.menu.activity_main, menu);
    return true;
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    Util.log("onDestroy");
    try
    {
      if (speechRecognizer != null)
      {
        speechRecognizer.destroy();
        speechRecognizer = null;
      }

      Util.installedApps = null;
      Util.mainActivity = null;
    }
    catch (Exception e)
    {
      Util.log("Exception onDestroy: " + e.getMessage());
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      Toast.makeText(getApplicationContext(), "Use Home key to exit", Toast.LENGTH_SHORT).show();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.menu_add:
      showAddDeviceDialog();
      return true;
    case R.id.menu_settings:
      openSettings();
      return true;
    case R.id.menu_language:
      showLanguageDialog();
      return true;
    case R.id.menu_rate:
      openRatingPage();
      return true;
    case R.id.menu_notifications:
      {
        Intent ns = new Intent(getApplicationContext(), NotifActivity.class);
        startActivity(ns);
      }
      return true;
    case R.id.menu_remove:
      showRemoveDeviceDialog();
      return true;
    case R.id.menu_notifications_listener:
      openNotificationSettings();
      return true;
    default:
      return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    if (requestCode == 14)
    {
      Util.log("granResults.length: " + grantResults.length);
      for (int i = 0; i < grantResults.length; i++)
      {
        Util.log("Permiso: " + permissions[i] + " resultado: " + grantResults[i]);
      }
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    Util.log("onResume");

    if (Util.readAloud && Util.serviceActive)
    {
      unlockScreen();
    }

    updateNotificationList();

    boolean licensed = false;

    // The app counts as licensed when the license package is installed
    if (Util.installedApps != null)
    {
      for (int i = 0; i < Util.installedApps.size(); i++)
      {
        Util.AppInfo app = Util.installedApps.get(i);
        if (app.packageName.equals("com.bilbosoft.license"))
        {
          Util.log("licencia: " + app.packageName);
          licensed = true;
          break;
        }
      }
    }

    if (licensed == true)
    {
      Util.ready = true;
    }
    else
    {
      Util.ready = false;
    }

    AdView adView = (AdView) findViewById(R.id.adViewBanner);
    AdRequest adRequest = new AdRequest.Builder().build();
    adView.loadAd(adRequest);
    if (Util.ready)
    {
      Util.log("licensed");
      ((AdView) findViewById(R.id.adViewBanner)).setVisibility(View.GONE);
    }
    else
    {
      Util.log("NOT licensed");
      ((AdView) findViewById(R.id.adViewBanner)).setVisibility(View.VISIBLE);
    }

    Intent i = getIntent();
    Bundle extras = null;

    if (i != null)
      extras = i.getExtras();

    if (extras != null && extras.getBoolean("Boot"))
    {
      Util.log("Call from Boot");
      finish();
      return;
    }
    else if (extras != null && extras.getBoolean("Service"))
    {
      if (Util.contactName.equals(""))
      {
        Util.log("volvemos por contactoNotificacion vacio");
        releaseScreenLock();
        return;
      }

      if (Util.serviceActive == false)
      {
        Util.log("No activo, volvemos.");
        showNextNotification();
        releaseScreenLock();
        return;
      }

      if (extras.getBoolean("Service"))
      {
        Util.log("Call from Service");

        if (Util.currentText.equals(""))
        {
          Util.log("volvemos por mensaje vacio");
          releaseScreenLock();
          return;
        }

        speakMessage();
        askReplyYesNo();
      }

      if (extras.getBoolean("Activity"))
      {
        Util.log("Call from Activity");
        askReadLater();
      }
      if (extras.getBoolean("Activity2"))
      {
        Util.log("Call from Activity2");
        askSendOrCancel();
      }
    }
    else
    {
      Util.log("lanzado normal");

      if (!Util.currentText.equals(""))
        speakMessage();

      showNextNotification();
    }

    String[] perm =
        { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, "android.permission.FOREGROUND_SERVICE" };
    if (ContextCompat
        .checkSelfPermission(Util.mainActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
        || ContextCompat
            .checkSelfPermission(Util.mainActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        || ContextCompat
            .checkSelfPermission(Util.mainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        || ContextCompat
            .checkSelfPermission(Util.mainActivity, "android.permission.FOREGROUND_SERVICE") != PackageManager.PERMISSION_GRANTED)
    {
      Util.log("pedir permisos");
      ActivityCompat.requestPermissions(Util.mainActivity, perm, 14);
    }
  }
}
