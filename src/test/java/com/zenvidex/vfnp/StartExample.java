/*
 * Runs the app's start path once and prints what it produced, with no assertions. The notification
 * list is split on ";" into entries and each entry on "|" into a package, a sender and a text, and
 * each entry is posted to the service. MainActivity is then opened with a launcher intent. The
 * spoken lines, the list rows, the voice panel and the banner are printed, and the whole window is
 * drawn into a PNG file.
 */
package com.zenvidex.vfnp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: the Android host's part and no more. Binds the service, readies its
 * TextToSpeech, hands it the notifications of -Dnotifications ("package|sender|text;..."), opens
 * MainActivity as the launcher does, prints what the screen shows and writes target/screen.png.
 * Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        AppTestSupport.prefs().edit().putBoolean("active", true).commit();
        AccService service = AppTestSupport.startService();
        // Without the property, a single WhatsApp message from Ana is used.
        String given = System.getProperty("notifications", "com.whatsapp|Ana|hola que tal");
        for (String entry : given.split(";")) {
            // The limit of 3 keeps any further "|" in the text: "com.whatsapp|Ana|a|b" gives the
            // text "a|b". Each entry needs all three fields.
            String[] part = entry.split("\\|", 3);
            // WhatsApp entries are built with the whatsapp helper, and other packages use the
            // sender-and-text form of post.
            if (part[0].equals("com.whatsapp")) {
                AppTestSupport.post(service, part[0], AppTestSupport.whatsapp(part[1], part[2]));
            } else {
                AppTestSupport.post(service, part[0], part[1], part[2]);
            }
        }
        // Posted notifications are settled before the activity opens, so the list and the speech
        // are complete.
        AppTestSupport.settle();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        ListView list = activity.findViewById(R.id.list);
        System.out.println("spoken: " + shadowOf(VoiceAssistant.tts).getSpokenTextList());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for each index.
            TextView label = list.getAdapter().getView(i, null, list).findViewById(R.id.label);
            System.out.println("list row " + i + ": " + label.getText());
        }
        View panel = activity.findViewById(R.id.voz);
        TextView panelText = activity.findViewById(R.id.textViewMsg);
        System.out.println("voice panel: " + (panel.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", text: \"" + panelText.getText() + "\"");
        System.out.println("banner: " + (activity.findViewById(R.id.adViewBanner).getVisibility() == View.VISIBLE
                ? "shown" : "hidden"));

        View screen = activity.getWindow().getDecorView();
        // The decor view has its laid-out size after setup; native graphics mode is what makes
        // draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must exist; PNG is lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
        // There is no @After in this class, so shared state is reset here at the end of the test.
        AppTestSupport.reset();
    }
}
