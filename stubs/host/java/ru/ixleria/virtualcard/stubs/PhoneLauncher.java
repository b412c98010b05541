/*
 * The phone launcher behind the README's start command (mvn -q test -Pstart): Robolectric is the
 * phone. It brings up SplashActivity as a launcher does, the user switches Bluetooth on in the
 * settings screen, a stand-in door reader advertises nearby, and the app's own 1 s timer runs for
 * a few seconds. Then the screens are saved as PNG files under target/screens/ and their texts
 * are printed. Everything on screen is the app's own work.
 */
package ru.ixleria.virtualcard.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.ixleria.virtualcard.R;
import ru.ixleria.virtualcard.SettingsActivity;
import ru.ixleria.virtualcard.SplashActivity;
import ru.ixleria.virtualcardlib.UemSettings;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhoneLauncher {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        ReaderStandIn reader = new ReaderStandIn("C0:FF:EE:00:00:01", "Door 1", "0A0B0C0D", "11223344", (byte) 0, -52);

        ActivityController<SplashActivity> splash = phone.launch();

        // the user opens the settings and switches Bluetooth on
        clickView(splash.get().getWindow().getDecorView(), splash.get().getString(R.string.title_activity_settings));
        splash.pause().stop();
        ActivityController<SettingsActivity> settings = phone.openStarted(splash.get(), SettingsActivity.class);
        phone.idle();
        PreferenceFragmentCompat header = (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().getFragments().get(0);
        header.findPreference(UemSettings.getPropertyKey(UemSettings.SUBKEY_USE_BLUETOOTH)).performClick();
        phone.idle();
        save(settings.get().getWindow().getDecorView(), "settings.png");
        // Settings is stopped and destroyed before the splash screen restarts; Android resumes the
        // screen below first and only then stops and destroys the one that was left.
        settings.pause().stop().destroy();
        splash.restart().start().resume();

        phone.run(4000, reader::advertise);
        save(splash.get().getWindow().getDecorView(), "splash.png");
        splash.pause().stop().destroy();
    }

    private static void clickView(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickView(((ViewGroup) view).getChildAt(i), text);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }

    private static void save(View root, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screensDir", "target/screens"), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + file.getPath() + ":");
        printTexts(root);
    }
}
