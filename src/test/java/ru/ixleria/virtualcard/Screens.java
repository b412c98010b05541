/*
 * Acts as the user on the app's screens under Robolectric. The constructor launches the splash
 * screen, openSettings follows its settings button, and the other helpers work on whatever
 * fragment SettingsActivity currently shows. Entries are found by title or summary, buttons by
 * text and views by type, each by searching the live tree; dialogs are answered through the latest
 * AlertDialog. openSettings must come first, since fragment() and every tap helper read the
 * controller it fills. Each action ends with phone.idle(), so posted UI work has run before the
 * next lookup.
 */
package ru.ixleria.virtualcard;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.ixleria.virtualcard.stubs.Phone;

/* What a user does on the screens: taps entries and buttons, answers dialogs. */
class Screens {

    final Phone phone;
    final ActivityController<SplashActivity> splash;
    ActivityController<SettingsActivity> settings;

    /**
     * Because launching happens here, a Screens field starts the app as soon as the test object is
     * built, before any field declared after it is set.
     */
    Screens(Phone phone) {
        this.phone = phone;
        splash = phone.launch();
    }

    PreferenceFragmentCompat openSettings() {
        // onBtnSettings only starts the activity. phone.openStarted then supplies the
        // SettingsActivity controller, and idle lets its first fragment attach.
        splash.get().onBtnSettings(null);
        settings = phone.openStarted(splash.get(), SettingsActivity.class);
        phone.idle();
        return fragment();
    }

    PreferenceFragmentCompat fragment() {
        // Reads the container on each call, so after any navigation it returns the new screen, not
        // the old one.
        return (PreferenceFragmentCompat) settings.get().getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /* Taps the entry with this title (or summary) on the current screen and returns the screen it leads to. */
    PreferenceFragmentCompat tap(String title) {
        find(fragment().getPreferenceScreen(), title).performClick();
        phone.idle();
        return fragment();
    }

    static Preference find(PreferenceGroup group, String title) {
        // Only direct children of the group are searched, with titles tried before summaries. Null
        // comes back when nothing matches, so a following performClick fails the test.
        for (int i = 0; i < group.getPreferenceCount(); i++)
            if (title.contentEquals(group.getPreference(i).getTitle()) || title.contentEquals(String.valueOf(group.getPreference(i).getSummary())))
                return group.getPreference(i);
        return null;
    }

    /* The user edits a preference and confirms, as its dialog or widget does. */
    static void change(Preference preference, Object value) {
        // The change listener runs first, as the real widget does, and when it refuses, the value
        // is not stored. Values must be a String for text and list entries and an Integer for seek
        // bars; any other preference type only gets the listener call.
        if (!preference.callChangeListener(value)) return;
        if (preference instanceof androidx.preference.EditTextPreference) ((androidx.preference.EditTextPreference) preference).setText((String) value);
        else if (preference instanceof androidx.preference.SeekBarPreference) ((androidx.preference.SeekBarPreference) preference).setValue((Integer) value);
        else if (preference instanceof androidx.preference.ListPreference) ((androidx.preference.ListPreference) preference).setValue((String) value);
    }

    void tapAdd() {
        // The first FloatingActionButton found depth-first in the current fragment's view is the
        // one clicked.
        find(fragment().getView(), FloatingActionButton.class).performClick();
        phone.idle();
    }

    /* Taps the button with this text on the current screen. */
    void tapButton(String text) {
        clickText(fragment().getView(), text);
        phone.idle();
    }

    private static boolean clickText(View view, String text) {
        // The search is depth-first: the first Button whose text matches is clicked and the search
        // stops. With no match nothing is clicked, and tapButton carries on silently.
        if (view instanceof android.widget.Button && text.contentEquals(((android.widget.Button) view).getText())) return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (clickText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // A view is checked before its children, so the first match in depth-first order wins.
        // Null comes back when none matches.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /* Types into the open dialog's field (when it has one) and presses its positive button. */
    void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A non-null text assumes the dialog's custom view is an EditText.
        if (text != null) ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
