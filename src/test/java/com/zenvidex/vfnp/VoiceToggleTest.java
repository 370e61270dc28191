/*
 * Covers the ways voice reading is switched on and off. These are the home-screen widget button,
 * the ON and OFF broadcasts handled by VoiceToggleReceiver, the MainActivity menu that stores
 * Bluetooth devices, and connect and disconnect broadcasts for a stored device. The checks read
 * VoiceAssistant.active, the stored "active" value, the music stream volume and the widget icon.
 * The helpers reach the widget through the shadow AppWidgetManager and drain the main looper after
 * each action, so that work the app posts has run before anything is checked.
 */
package com.zenvidex.vfnp;

import static com.zenvidex.vfnp.AppTestSupport.context;
import static com.zenvidex.vfnp.AppTestSupport.prefs;
import static com.zenvidex.vfnp.AppTestSupport.startService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VoiceToggleTest {

    @After
    public void tearDown() throws Exception {
        AppTestSupport.reset();
    }

    private static int placeWidget() {
        // Creates a widget from widget_layout through the provider and returns the id the host
        // assigned.
        return shadowOf(AppWidgetManager.getInstance(context())).createWidget(MyWidgetProvider.class, R.layout.widget_layout);
    }

    private static void clickWidget(int widgetId) {
        // getViewFor returns the view the host currently shows, so the click goes to the latest
        // built button.
        shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId).findViewById(R.id.imageButton1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int widgetIcon(int widgetId) {
        ImageView button = shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId).findViewById(R.id.imageButton1);
        // The icon is identified by the resource id its drawable was created from.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void broadcast(Intent intent) {
        // The broadcast is delivered on the main looper, so the looper is drained before any
        // check.
        context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int musicVolume() {
        return ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private static int maxMusicVolume() {
        return ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void widgetButtonTurnsVoiceOnAndOff() {
        startService();
        int widget = placeWidget();
        // "active" is not stored at first, so the widget starts with the off icon.
        assertEquals(R.drawable.icon_woff, widgetIcon(widget));
        // The host builds the button again from the views of each update, as a launcher does when it restarts.
        shadowOf(AppWidgetManager.getInstance(context())).setAlwaysRecreateViewsDuringUpdate(true);

        // Because the host rebuilds its views on each update, the on icon after this click shows
        // that the update carries the drawable as well as the click action.
        clickWidget(widget);

        assertTrue(VoiceAssistant.active);
        assertTrue(prefs().getBoolean("active", false));
        assertEquals(R.drawable.icon_won, widgetIcon(widget));

        clickWidget(widget);
        assertFalse(VoiceAssistant.active);
        assertEquals(R.drawable.icon_woff, widgetIcon(widget));
    }

    @Test
    public void updateBroadcastRedrawsFromTheStoredValueWithoutToggling() {
        prefs().edit().putBoolean("active", true).commit();
        startService();
        int widget = placeWidget();

        // An explicit update for this widget id redraws it from the stored true and leaves active
        // unchanged.
        broadcast(new Intent(context(), MyWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widget}));

        assertTrue(VoiceAssistant.active);
        assertEquals(R.drawable.icon_won, widgetIcon(widget));
    }

    @Test
    public void onAndOffBroadcastsSwitchVoiceVolumeAndWidget() {
        startService();
        int widget = placeWidget();

        broadcast(new Intent("com.example.vfnp.action.ON"));
        assertEquals("Enabling Voice for Notifications Pro", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("active", false));
        // ON raises the music stream to its maximum, stores true and updates the widget icon.
        assertEquals(maxMusicVolume(), musicVolume());
        assertEquals(R.drawable.icon_won, widgetIcon(widget));

        broadcast(new Intent("com.example.vfnp.action.OFF"));
        assertFalse(VoiceAssistant.active);
        // OFF sets the volume to half the maximum with integer division; for a maximum of 15 that
        // is 7.
        assertEquals(maxMusicVolume() / 2, musicVolume());
        assertEquals(R.drawable.icon_woff, widgetIcon(widget));
    }

    @Test
    public void onAndOffWithoutTheServiceSetVolumeAndKeepTheWidgetButton() {
        int widget = placeWidget();
        shadowOf(AppWidgetManager.getInstance(context())).setAlwaysRecreateViewsDuringUpdate(true);

        // Without the service, the receiver is called directly and still sets the volume and the
        // widget icon.
        new VoiceToggleReceiver().onReceive(context(), new Intent("com.example.vfnp.action.ON"));
        assertEquals(maxMusicVolume(), musicVolume());
        assertEquals(R.drawable.icon_won, widgetIcon(widget));

        new VoiceToggleReceiver().onReceive(context(), new Intent("com.example.vfnp.action.OFF"));
        assertEquals(maxMusicVolume() / 2, musicVolume());
        assertEquals(R.drawable.icon_woff, widgetIcon(widget));

        // The button rebuilt by the receiver's updates still works: a click afterwards switches
        // voice on.
        clickWidget(widget);
        assertTrue(VoiceAssistant.active);
    }

    @Test
    public void onWhileAlreadyOnOnlyShowsTheToast() {
        prefs().edit().putBoolean("active", true).commit();
        startService();
        ((AudioManager) context().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);

        broadcast(new Intent("com.example.vfnp.action.ON"));

        assertEquals("Enabling Voice for Notifications Pro", ShadowToast.getTextOfLatestToast());
        // Voice was already on, so ON shows the toast but leaves the volume at 3.
        assertEquals(3, musicVolume());
    }

    private static BluetoothDevice device(String name) {
        // Every device gets the same address, and only the name differs, which may be null.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void automaticModeStoresAndRemovesBluetoothDevices() {
        startService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_add);
        // With automatic mode off, the add menu only shows a toast.
        assertEquals(main.getString(R.string.SetAutomaticaly), ShadowToast.getTextOfLatestToast());

        VoiceAssistant.enableAutomatically = true;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Once the adapter is on with one bonded device, the add dialog lists it and item 0 is
        // that device.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device("Car Kit")));
        shadowOf(main).clickMenuItem(R.id.menu_add);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // The chosen device's name is stored under "device0".
        assertEquals("Car Kit", prefs().getString("device0", null));

        shadowOf(main).clickMenuItem(R.id.menu_remove);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // Removal stores an empty string under the key and does not delete it.
        assertEquals("", prefs().getString("device0", null));
        assertTrue(VoiceAssistant.history.isEmpty());
    }

    @Test
    public void storedDeviceConnectingTurnsVoiceOnAndDisconnectingOff() {
        prefs().edit().putBoolean("enableAutomaticaly", true).putString("device0", "Car Kit").commit();
        startService();

        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device("Other")));
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device(null)));
        // A device with another name or with no name leaves voice off.
        assertFalse(VoiceAssistant.active);

        // Names are matched without regard to case: "CAR KIT" switches voice on, and "car kit"
        // disconnecting switches it off.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device("CAR KIT")));
        assertTrue(VoiceAssistant.active);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device("car kit")));
        assertFalse(VoiceAssistant.active);
    }
}
