/*
 * Drives a spoken question-and-answer flow for incoming notifications and hosts the menu that
 * manages stored Bluetooth device names, language and settings. onResume reads intent extras and
 * may speak VoiceAssistant.currentText, then calls askReplyYesNo, askMessage or askSendOrCancel.
 * Each of those speaks a prompt, records voiceMode and posts startRecognitionTask, which starts a
 * fresh SpeechRecognizer and arms the 14-second voiceTimeoutTask that re-asks the same prompt
 * until errorCount reaches maxErrors. All flow state lives in static fields of VoiceAssistant,
 * including this activity as mainActivity, which is set in onCreate and cleared in onDestroy.
 */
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
  /**
   * Kept as a field so the item listener created in showLanguageDialog can dismiss the dialog it
   * belongs to.
   */
  private AlertDialog languageDialog = null;
  /**
   * Created with no Looper while the activity is constructed, so startRecognitionTask runs on the
   * thread that built the activity.
   */
  private Handler voiceHandler = new Handler();
  /**
   * Holds at most one pending voiceTimeoutTask, because startRecognitionTask removes any earlier
   * post before posting again; hideVoicePanel also removes it.
   */
  public Handler timeoutHandler = new Handler();

  Animation fadeAnimation = null;
  Intent recognizerIntent = null;
  /**
   * Replaced on every listen by startRecognitionTask and destroyed in onDestroy, so at most one
   * instance from this activity is alive at a time.
   */
  public SpeechRecognizer speechRecognizer = null;

  AlertDialog deviceDialog = null;
  /**
   * Name from the most recent pick in either the add or the remove device dialog.
   */
  String selectedDevice = null;

  /**
   * Fires 14 s after a listen starts unless it is removed first. It cancels recognition and counts
   * an error. Below maxErrors it re-asks the prompt for the current voiceMode, which reposts
   * startRecognitionTask and so re-arms this timeout. At maxErrors it gives up. For example, with
   * a maxErrors of 3, two retries happen and the third timeout gives up. A voiceMode outside 1–3
   * re-asks nothing and arms no new timeout.
   */
  public Runnable voiceTimeoutTask = new Runnable()
  {
    @Override
    public void run()
    {
      try
      {
        VoiceAssistant.log("Set Voice Control llamado: " + voiceTimeoutTask.toString());

        ((TextView) VoiceAssistant.mainActivity.findViewById(R.id.textViewMsg))
            .setText(VoiceAssistant.mainActivity.getString(R.string.GoogleError));

        VoiceAssistant.mainActivity.speechRecognizer.cancel();
        VoiceAssistant.errorCount++;
        if (VoiceAssistant.errorCount >= VoiceAssistant.maxErrors)
        {
          // Giving up advances the notification queue before showing the error text and the close
          // button.
          showNextNotification();
          ((TextView) VoiceAssistant.mainActivity.findViewById(R.id.textViewMsg))
              .setText(VoiceAssistant.mainActivity.getString(R.string.TooManyErrors));
          VoiceAssistant.mainActivity.findViewById(R.id.imageButtonX).setVisibility(View.VISIBLE);
        }
        else
        {
          // Retry the question that was being asked
          if (VoiceAssistant.voiceMode == 1)
          {
            askReplyYesNo();
          }
          if (VoiceAssistant.voiceMode == 2)
          {
            askMessage();
          }
          if (VoiceAssistant.voiceMode == 3)
          {
            askSendOrCancel();
          }
        }
      }
      catch (Exception e)
      {
        // Every failure is only logged, for example a NullPointerException when mainActivity has
        // already been cleared by onDestroy.
        VoiceAssistant.log("Exception setVoiceControl: " + e.getMessage());
      }
    }
  };

  /**
   * Posted by the three ask methods. It destroys any earlier recognizer before creating a new one,
   * so two listeners never run together. The timeout is armed even when recognition is
   * unavailable, so in that case the retry and give-up path runs through voiceTimeoutTask.
   */
  private Runnable startRecognitionTask = new Runnable()
  {
    @Override
    public void run()
    {
      try
      {
        VoiceAssistant.log("reconociendo voz...: " + VoiceAssistant.voiceMode);

        if (SpeechRecognizer.isRecognitionAvailable(getApplicationContext()))
        {
          VoiceAssistant.log("reconocedor available");

          if (speechRecognizer != null)
          {
            VoiceAssistant.log("sr != null");
            speechRecognizer.destroy();
            speechRecognizer = null;
            startSpeechRecognition();
          }
          else
          {
            VoiceAssistant.log("sr = null");
            startSpeechRecognition();
          }
        }
        // Removing the pending timeout before posting keeps exactly one countdown of 14000 ms
        // running from the latest listen start.
        timeoutHandler.removeCallbacks(voiceTimeoutTask);
        timeoutHandler.postDelayed(voiceTimeoutTask, 14000L);
      }
      catch (Exception e)
      {
        // On failure the head notification is dropped directly, without refreshing the list view,
        // and the shared state is reset.
        VoiceAssistant.log("Exception voz: " + e.getMessage());

        if (VoiceAssistant.notifications.size() > 0)
          VoiceAssistant.notifications.remove(0);

        VoiceAssistant.reset();
      }
    }
  };

  /**
   * The index of the picked item becomes VoiceAssistant.language, so the order of items must match
   * the case numbers in applyLanguage and startSpeechRecognition. For example, tapping "DEUTSCH"
   * gives 3, which maps to Locale.GERMAN and "de-DE".
   */
  private void showLanguageDialog()
  {
    final CharSequence[] items =
        { "DEFAULT", "ENGLISH", "ESPA\u00D1OL", "DEUTSCH", "FRANCAIS", "ITALIANO" };
    AlertDialog.Builder lb = new AlertDialog.Builder(VoiceAssistant.mainActivity);
    lb.setTitle("Select your language");

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        VoiceAssistant.log("Idioma seleccionado: " + which);
        VoiceAssistant.language = which;
        languageDialog.dismiss();
        applyLanguage();
        // Recreating the activity reloads the layout and strings under the configuration that
        // applyLanguage just updated; onCreate applies the language again from the static field.
        VoiceAssistant.mainActivity.recreate();
      }
    };
    lb.setItems(items, listener);
    languageDialog = lb.create();
    languageDialog.show();
  }

  /**
   * QUEUE_ADD appends the text after anything already being spoken. On ERROR, if the service is
   * present, it reinitialises TTS and blocks the calling thread for 3 s before one more attempt,
   * whose result is not checked.
   */
  private void speakMessage()
  {
    VoiceAssistant.log("VoiceAssistant.mensajeALeer: " + VoiceAssistant.currentText);

    VoiceAssistant.log("leyendo mensje");

    int res = VoiceAssistant.tts.speak(VoiceAssistant.currentText, TextToSpeech.QUEUE_ADD, null);
    if (res == TextToSpeech.ERROR)
    {
      VoiceAssistant.log("Error en speak");
      if (VoiceAssistant.accService != null)
      {
        VoiceAssistant.accService.initTts();
        try
        {
          Thread.sleep(3000);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        VoiceAssistant.tts.speak(VoiceAssistant.currentText, TextToSpeech.QUEUE_ADD, null);
      }
    }
  }

  /**
   * Sets both the TTS voice and the resource locale for the chosen index, then stores the index
   * under "idioma". When tts is null it returns before anything is stored. An index outside 0–5
   * changes no locale but is still stored.
   */
  private void applyLanguage()
  {
    Context context = VoiceAssistant.mainActivity.getApplicationContext();

    if (VoiceAssistant.tts == null)
    {
      VoiceAssistant.log("tts a null");
      return;
    }

    switch (VoiceAssistant.language)
    {
    case 0:
      VoiceAssistant.tts.setLanguage(Locale.getDefault());
      Configuration config = new Configuration();
      config.locale = Locale.getDefault();
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    case 1:
      VoiceAssistant.tts.setLanguage(Locale.ENGLISH);
      config = new Configuration();
      config.locale = Locale.ENGLISH;
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    case 2:
      VoiceAssistant.tts.setLanguage(new Locale("es", "es"));
      config = new Configuration();
      config.locale = new Locale("es", "es");
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    case 3:
      VoiceAssistant.tts.setLanguage(Locale.GERMAN);
      config = new Configuration();
      config.locale = Locale.GERMAN;
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    case 4:
      VoiceAssistant.tts.setLanguage(Locale.FRENCH);
      config = new Configuration();
      config.locale = Locale.FRENCH;
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    case 5:
      VoiceAssistant.tts.setLanguage(Locale.ITALIAN);
      config = new Configuration();
      config.locale = Locale.ITALIAN;
      context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
      break;
    }

    SharedPreferences idioma = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor idiomaEditor = idioma.edit();
    idiomaEditor.putInt("idioma", VoiceAssistant.language);
    // commit writes synchronously, so the stored index is on disk before recreate runs.
    idiomaEditor.commit();
  }

  /**
   * Opens the preference screen with request code 500.
   */
  private void openSettings()
  {
    Intent prefs = new Intent(this, AccPreferenceActivity.class);
    startActivityForResult(prefs, 500);
  }

  /**
   * Builds a free-form recognition intent. Language 0 leaves EXTRA_LANGUAGE unset, so the
   * recognizer's default language applies. Cases 1–5 also reset the TTS locale, so tts must be
   * non-null for them. Results go to the SpeechListener attached here.
   */
  private void startSpeechRecognition()
  {
    VoiceAssistant.log("startSR()");
    speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
    SpeechListener listener = new SpeechListener();
    speechRecognizer.setRecognitionListener(listener);
    recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    switch (VoiceAssistant.language)
    {
    case 0:
      break;
    case 1:
      VoiceAssistant.tts.setLanguage(Locale.ENGLISH);
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
      break;
    case 2:
      VoiceAssistant.tts.setLanguage(new Locale("spa"));
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES");
      break;
    case 3:
      VoiceAssistant.tts.setLanguage(Locale.GERMAN);
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "de-DE");
      break;
    case 4:
      VoiceAssistant.tts.setLanguage(Locale.FRENCH);
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR");
      break;
    case 5:
      VoiceAssistant.tts.setLanguage(Locale.ITALIAN);
      recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
      break;
    }
    recognizerIntent.putExtra(RecognizerIntent.EXTRA_PROMPT,
        VoiceAssistant.mainActivity.getString(R.string.VoiceRecognitionMessage));
    speechRecognizer.startListening(recognizerIntent);
    VoiceAssistant.log("start listening llamado");
  }

  /**
   * Copies history into an array so that the tapped index maps back to a name. The removal is then
   * persisted through saveDevices. An empty history shows a dialog with no items.
   */
  public void showRemoveDeviceDialog()
  {
    String[] devices = new String[VoiceAssistant.history.size()];
    int i = 0;
    for (String string : VoiceAssistant.history)
    {
      devices[i] = string;
      VoiceAssistant.log("dispositivo: " + devices[i]);
      i++;
    }

    AlertDialog.Builder lb = new AlertDialog.Builder(VoiceAssistant.mainActivity);
    lb.setTitle("Select one to Remove");

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        VoiceAssistant.log("Dispositivo seleccionado: " + which);
        selectedDevice = devices[which];
        VoiceAssistant.log("Dispositivo seleccionado: " + selectedDevice.toString());
        VoiceAssistant.history.remove(selectedDevice);
        saveDevices();
      }
    };
    lb.setItems(devices, listener);
    deviceDialog = lb.create();
    deviceDialog.show();
  }

  /**
   * Removes the head of the notification queue, refreshes the list and resets the shared flow
   * state. With an empty queue nothing happens at all, including no reset.
   */
  public void showNextNotification()
  {
    if (VoiceAssistant.notifications.size() > 0)
    {
      try
      {
        VoiceAssistant.notifications.remove(0);
        if (VoiceAssistant.mainActivity != null)
          VoiceAssistant.mainActivity.updateNotificationList();

        VoiceAssistant.reset();
      }
      catch (Exception e)
      {
        VoiceAssistant.log("Exception animate: " + e.getMessage());

        VoiceAssistant.notifications.remove(0);
        if (VoiceAssistant.mainActivity != null)
          VoiceAssistant.mainActivity.updateNotificationList();
        VoiceAssistant.reset();
      }
    }
  }

  /**
   * Writes the names as device0, device1 and so on, in the order history iterates. Slots up to
   * device4 beyond the last name are blanked so that removed names do not reappear.
   */
  public void saveDevices()
  {
    SharedPreferences dispositivos = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = dispositivos.edit();

    int i = 0;
    for (String string : VoiceAssistant.history)
    {
      editor.putString("device" + i, string);
      i++;
    }

    // Clear the remaining of the five device slots
    if (i < 5)
    {
      // Example: with 2 names, device0 and device1 hold them and device2 to device4 become "".
      // With 6 names, device0 to device5 are written and nothing is blanked.
      int acum = i;
      for (i = acum; i < 5; i++)
      {
        editor.putString("device" + i, "");
      }
    }

    editor.commit();
  }

  /**
   * Offers paired Bluetooth devices whose name is not already stored. If automatic enabling is
   * off, it only shows a toast; without an adapter it returns silently. If Bluetooth is off, it
   * requests enabling with code 1000 but carries on at once to read the bonded set.
   */
  public void showAddDeviceDialog()
  {
    if (VoiceAssistant.enableAutomatically == false)
    {
      Toast.makeText(getApplicationContext(), getString(R.string.SetAutomaticaly), Toast.LENGTH_LONG).show();
      return;
    }

    BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (mBluetoothAdapter == null)
      return;

    if (!mBluetoothAdapter.isEnabled())
    {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBtIntent, 1000);
    }

    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    // Both arrays are sized for every paired device and filled together at index count, so
    // bdevices[k] is the device shown as devices2[k].
    String[] devices = new String[pairedDevices.size()];
    final BluetoothDevice[] bdevices = new BluetoothDevice[pairedDevices.size()];
    int count = 0;

    if (pairedDevices.size() > 0)
    {
      // Only offer paired devices that are not stored yet
      for (BluetoothDevice bt : pairedDevices)
      {
        boolean found = false;
        for (String dd : VoiceAssistant.history)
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
          VoiceAssistant.log("dispositivo: " + bt.getName());
          count++;
        }
      }
    }

    // Trims to the devices actually offered. For example, 4 paired devices with 1 already stored
    // give count 3 and a three-item dialog.
    String[] devices2 = new String[count];
    for (int i = 0; i < count; i++)
    {
      devices2[i] = devices[i];
    }

    AlertDialog.Builder lb = new AlertDialog.Builder(VoiceAssistant.mainActivity);
    lb.setTitle("Select one to Add");

    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        VoiceAssistant.log("Dispositivo seleccionado: " + which);
        // Only the name is stored, so two paired devices with the same name cannot be told apart
        // later.
        selectedDevice = bdevices[which].getName();
        VoiceAssistant.log("Dispositivo seleccionado: " + selectedDevice.toString());
        VoiceAssistant.history.add(selectedDevice);
        saveDevices();
      }
    };
    lb.setItems(devices2, listener);
    deviceDialog = lb.create();
    deviceDialog.show();
  }

  /**
   * Reads the "debug" flag into logToFile, keeping the current value as the default, then lets the
   * service reload its own preferences if it is running.
   */
  protected void loadPreferences()
  {
    VoiceAssistant.log("leer");
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
    VoiceAssistant.logToFile = pref.getBoolean("debug", VoiceAssistant.logToFile);
    if (VoiceAssistant.accService != null)
      VoiceAssistant.accService.readPreferences();
  }

  /**
   * Cancels any pending listen start and any timeout before hiding the panel, so no retry fires
   * after it is closed.
   */
  public void hideVoicePanel()
  {
    voiceHandler.removeCallbacks(startRecognitionTask);
    timeoutHandler.removeCallbacks(voiceTimeoutTask);
    VoiceAssistant.mainActivity.findViewById(R.id.voz).setVisibility(View.GONE);
  }

  /**
   * Opens this package's store listing through a VIEW intent in a separate document task.
   */
  protected void openRatingPage()
  {
    VoiceAssistant.log("rate");
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.zenvidex.vfnp"));
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    startActivity(i);
  }

  /**
   * Waits until current speech ends, pauses 1 s, queues the send-or-cancel prompt and waits again,
   * so listening begins only after the prompt has finished. It then records mode 3, which
   * voiceTimeoutTask uses to re-ask this prompt.
   */
  public void askSendOrCancel()
  {
    VoiceAssistant.log("reconoceVozEnviarSiNo");
    while (VoiceAssistant.tts.isSpeaking())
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
    VoiceAssistant.tts.speak(getString(R.string.EnviarSiNoCancelar) + ".", TextToSpeech.QUEUE_ADD, null);
    while (VoiceAssistant.tts.isSpeaking())
    {
    }
    VoiceAssistant.voiceMode = 3;
    voiceHandler.removeCallbacks(startRecognitionTask);
    voiceHandler.post(startRecognitionTask);
  }

  /**
   * Same sequence as askSendOrCancel, but QUEUE_FLUSH drops anything still queued before the
   * dictation prompt, and the mode recorded is 2.
   */
  public void askMessage()
  {
    VoiceAssistant.log("reconoceVozMensaje");
    while (VoiceAssistant.tts.isSpeaking())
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
    VoiceAssistant.tts.speak(getString(R.string.HableDespues) + ".", TextToSpeech.QUEUE_FLUSH, null);
    while (VoiceAssistant.tts.isSpeaking())
    {
    }
    VoiceAssistant.voiceMode = 2;
    voiceHandler.removeCallbacks(startRecognitionTask);
    voiceHandler.post(startRecognitionTask);
  }

  /**
   * Refuses and resets when sending is disabled, and skips to the next notification when no
   * pending reply action exists. Otherwise it speaks the yes/no prompt with QUEUE_FLUSH and
   * records mode 1.
   */
  public void askReplyYesNo()
  {
    if (VoiceAssistant.sendEnabled == false)
    {
      VoiceAssistant.log("** No deber\u043da entrar aqui - salimos de contestar mensaje");
      VoiceAssistant.reset();
      return;
    }

    if (VoiceAssistant.hasPendingDialog() == false)
    {
      VoiceAssistant.log("No podemos responder ya que no tenemos accci\u0443n guardada: " + VoiceAssistant.contactName + " - " + VoiceAssistant.senderApp);
      showNextNotification();
      return;
    }

    VoiceAssistant.log("reconoceVozSiNo");
    while (VoiceAssistant.tts.isSpeaking())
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
    VoiceAssistant.tts.speak(getString(R.string.ContestarSiNo) + " ", TextToSpeech.QUEUE_FLUSH, null);
    while (VoiceAssistant.tts.isSpeaking())
    {
    }
    VoiceAssistant.voiceMode = 1;
    voiceHandler.removeCallbacks(startRecognitionTask);
    voiceHandler.post(startRecognitionTask);
  }

  /**
   * Clears exactly the four window flags that unlockScreen adds.
   */
  public void releaseScreenLock()
  {
    VoiceAssistant.log("release screen");
    Window window = this.getWindow();
    window
        .clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Opens the system screen for notification listener access, using its action string.
   */
  protected void openNotificationSettings()
  {
    startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
  }

  /**
   * Lets this window show over the keyguard, turn the screen on and keep it on until
   * releaseScreenLock clears the flags.
   */
  public void unlockScreen()
  {
    VoiceAssistant.log("unlock screen");
    Window window = this.getWindow();
    window
        .addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * Rebuilds the adapter from a fresh array copy of the queue on every call; failures, such as a
   * missing list view, are only logged.
   */
  public void updateNotificationList()
  {
    VoiceAssistant.log("actividad update");
    try
    {
      NotifIconEntry[] item = new NotifIconEntry[VoiceAssistant.notifications.size()];
      NotifIconAdapter adapter = new NotifIconAdapter(this, VoiceAssistant.notifications.toArray(item));
      ListView lv = (ListView) findViewById(R.id.list);
      lv.setAdapter(adapter);
    }
    catch (Exception e)
    {
      VoiceAssistant.log("Exception: " + e.getMessage());
    }
  }

  /**
   * Registers this activity in VoiceAssistant, loads preferences and the launcher app list, and
   * asks the user to grant access when the service is absent. It then applies the language, hides
   * the voice panel and its close button, and creates the "general" notification channel on
   * Android O and later.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    VoiceAssistant.log("onCreate");

    // Must come before applyLanguage and the panel lookup below, both of which go through
    // VoiceAssistant.mainActivity.
    VoiceAssistant.mainActivity = this;

    loadPreferences();
    VoiceAssistant.log("cargando packages");

    VoiceAssistant.sendEnabled = true;
    VoiceAssistant.installedApps = VoiceAssistant.getLauncherApps();
    if (VoiceAssistant.accService == null)
    {
      VoiceAssistant.log("servicio nulo");
      // setCancelable(false) leaves OK, which opens the notification listener settings, as the
      // only way to dismiss the dialog.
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
      // Only logs versions. If the first package is missing, the exception also skips the log line
      // for this app's version.
      android.content.pm.PackageInfo x = getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
      VoiceAssistant.log("Whatsapp Version: " + x.versionName);
      x = getPackageManager().getPackageInfo("com.zenvidex.vfnp", PackageManager.GET_META_DATA);
      VoiceAssistant.log("Voice for Notifications Pro Version: " + x.versionName);
    }
    catch (PackageManager.NameNotFoundException e)
    {
    }

    fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.fadebutton);

    applyLanguage();

    LinearLayout voz = VoiceAssistant.mainActivity.findViewById(R.id.voz);
    voz.setVisibility(View.GONE);

    final ImageButton imageButtonX = (ImageButton) findViewById(R.id.imageButtonX);
    imageButtonX.setVisibility(View.GONE);
    imageButtonX.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // The close button only hides the panel; unlike hideVoicePanel, it does not cancel a
        // pending listen or timeout.
        VoiceAssistant.mainActivity.findViewById(R.id.voz).setVisibility(View.GONE);
      }
    });

    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel mChannel = new NotificationChannel("general", "General", NotificationManager.IMPORTANCE_DEFAULT);
        mChannel.setDescription("General");
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.GREEN);
        // Vibration pattern: no delay, 1000 ms on, 500 ms off, 1000 ms on.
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

  /**
   * Destroys the recognizer and clears installedApps and mainActivity, so code reaching this
   * activity through VoiceAssistant afterwards sees null.
   */
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    VoiceAssistant.log("onDestroy");
    try
    {
      if (speechRecognizer != null)
      {
        speechRecognizer.destroy();
        speechRecognizer = null;
      }

      VoiceAssistant.installedApps = null;
      VoiceAssistant.mainActivity = null;
    }
    catch (Exception e)
    {
      VoiceAssistant.log("Exception onDestroy: " + e.getMessage());
    }
  }

  /**
   * Back is consumed and only shows a toast, so this activity is never closed by the back key.
   */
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
    // 14 is the request code used at the end of onResume; the results are only logged.
    if (requestCode == 14)
    {
      VoiceAssistant.log("granResults.length: " + grantResults.length);
      for (int i = 0; i < grantResults.length; i++)
      {
        VoiceAssistant.log("Permiso: " + permissions[i] + " resultado: " + grantResults[i]);
      }
    }
  }

  /**
   * Turns the screen on when the flow is active, refreshes the list, and sets ready from the
   * package check, which also controls the ad banner. It then branches on intent extras: "Boot"
   * finishes, "Service" runs the voice flow, and anything else speaks pending text and advances
   * the queue. Permissions are requested last, so the early returns skip that request.
   */
  @Override
  protected void onResume()
  {
    super.onResume();

    VoiceAssistant.log("onResume");

    if (VoiceAssistant.turnOnScreen && VoiceAssistant.active)
    {
      unlockScreen();
    }

    updateNotificationList();

    boolean licensed = false;

    // The app counts as licensed when the license package is installed
    if (VoiceAssistant.installedApps != null)
    {
      for (int i = 0; i < VoiceAssistant.installedApps.size(); i++)
      {
        VoiceAssistant.AppInfo app = VoiceAssistant.installedApps.get(i);
        if (app.packageName.equals("com.bilbosoft.license"))
        {
          VoiceAssistant.log("licencia: " + app.packageName);
          licensed = true;
          break;
        }
      }
    }

    // ready depends on installedApps, which is loaded in onCreate; if it is null, the check fails
    // and ready becomes false.
    if (licensed == true)
    {
      VoiceAssistant.ready = true;
    }
    else
    {
      VoiceAssistant.ready = false;
    }

    AdView adView = (AdView) findViewById(R.id.adViewBanner);
    AdRequest adRequest = new AdRequest.Builder().build();
    // An ad is requested on every resume, even when the banner is then hidden.
    adView.loadAd(adRequest);
    if (VoiceAssistant.ready)
    {
      VoiceAssistant.log("licensed");
      adView.setVisibility(View.GONE);
    }
    else
    {
      VoiceAssistant.log("NOT licensed");
      adView.setVisibility(View.VISIBLE);
    }

    Intent i = getIntent();
    Bundle extras = null;

    if (i != null)
      extras = i.getExtras();

    if (extras != null && extras.getBoolean("Boot"))
    {
      VoiceAssistant.log("Call from Boot");
      finish();
      return;
    }
    else if (extras != null && extras.getBoolean("Service"))
    {
      // An empty contact name ends the flow without advancing the queue.
      if (VoiceAssistant.contactName.equals(""))
      {
        VoiceAssistant.log("volvemos por contactoNotificacion vacio");
        releaseScreenLock();
        return;
      }

      if (VoiceAssistant.active == false)
      {
        VoiceAssistant.log("No activo, volvemos.");
        showNextNotification();
        releaseScreenLock();
        return;
      }

      // This test is always true inside the "Service" branch, so "Activity" and "Activity2" take
      // effect only when "Service" is also set. They then run after the yes/no prompt, in that
      // order.
      if (extras.getBoolean("Service"))
      {
        VoiceAssistant.log("Call from Service");

        if (VoiceAssistant.currentText.equals(""))
        {
          VoiceAssistant.log("volvemos por mensaje vacio");
          releaseScreenLock();
          return;
        }

        speakMessage();
        askReplyYesNo();
      }

      if (extras.getBoolean("Activity"))
      {
        VoiceAssistant.log("Call from Activity");
        askMessage();
      }
      if (extras.getBoolean("Activity2"))
      {
        VoiceAssistant.log("Call from Activity2");
        askSendOrCancel();
      }
    }
    else
    {
      VoiceAssistant.log("lanzado normal");

      // A normal launch speaks any pending text, then drops that notification from the queue.
      if (!VoiceAssistant.currentText.equals(""))
        speakMessage();

      showNextNotification();
    }

    String[] perm =
        { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO, "android.permission.FOREGROUND_SERVICE" };
    // Asks for all four permissions together, with request code 14, when any one of them is
    // missing.
    if (ContextCompat
        .checkSelfPermission(VoiceAssistant.mainActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
        || ContextCompat
            .checkSelfPermission(VoiceAssistant.mainActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        || ContextCompat
            .checkSelfPermission(VoiceAssistant.mainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
        || ContextCompat
            .checkSelfPermission(VoiceAssistant.mainActivity, "android.permission.FOREGROUND_SERVICE") != PackageManager.PERMISSION_GRANTED)
    {
      VoiceAssistant.log("pedir permisos");
      ActivityCompat.requestPermissions(VoiceAssistant.mainActivity, perm, 14);
    }
  }
}
