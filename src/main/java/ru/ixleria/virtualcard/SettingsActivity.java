/*
 * Runs the settings screen. An activity with one container (R.id.settings) shows a header of
 * preferences, and from it list and editor fragments for virtual cards, readers, card–reader
 * pairs, infrastructures and card–infrastructure links, plus a two-step QR flow that sets a card's
 * secure identifier. onCreate copies the workspace from SplashActivity into a static field, and
 * every nested fragment reads and writes through it, so the activity must be created before any
 * fragment runs. List fragments reload their data and rebuild their rows in onCreateView. They
 * open an editor by pushing it onto the back stack with the record's id in its arguments. Editors
 * bind preferences to workspace property keys and update SplashActivity's shared lists and
 * adapters.
 */
package ru.ixleria.virtualcard;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.lang.reflect.Method;

import ru.ixleria.virtualcardlib.UemException;
import ru.ixleria.virtualcardlib.UemHelper;
import ru.ixleria.virtualcardlib.UemInfrastructure;
import ru.ixleria.virtualcardlib.UemInfrastructureLink;
import ru.ixleria.virtualcardlib.UemInfrastructureLinks;
import ru.ixleria.virtualcardlib.UemInfrastructures;
import ru.ixleria.virtualcardlib.UemQR;
import ru.ixleria.virtualcardlib.UemReader;
import ru.ixleria.virtualcardlib.UemReaderPair;
import ru.ixleria.virtualcardlib.UemReaderPairs;
import ru.ixleria.virtualcardlib.UemReaders;
import ru.ixleria.virtualcardlib.UemSettings;
import ru.ixleria.virtualcardlib.UemVirtualCard;
import ru.ixleria.virtualcardlib.UemVirtualCards;
import ru.ixleria.virtualcardlib.UemWorkspace;

//Класс активности окна настроек
public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    /**
     * Bundle key under which onSaveInstanceState stores the title on screen; onCreate reads it
     * back after the activity is recreated.
     */
    private static final String TITLE_TAG = "settingsActivityTitle";

    /**
     * Set in onCreate. The header switch listeners pass it to SplashActivity when asking to enable
     * NFC or Bluetooth, and startCamera uses it as the context for its camera permission check.
     */
    static public SettingsActivity _instance = null;
    /**
     * Static so the static nested fragment classes can reach the workspace without an activity
     * reference. It holds whatever SplashActivity._uemWorkspace held when this activity was last
     * created.
     */
    static private UemWorkspace _uemWorkspace = null;

    /**
     * The single receiver of runtime permission results. The scanner fragment sets it just before
     * asking for the camera. While it is null, results go only to super.
     */
    private PermissionResultListener mPermissionResultListener;

    /**
     * Simple class name of the first fragment the manager lists. The second back stack listener in
     * onCreate updates it on each change, and onBackPressed reads it. It stays empty until the
     * first back stack change.
     */
    private String _currentFragmentName = "";

    //Создание активности
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any transaction below targets R.id.settings, because that
        // container is part of it.
        setContentView(R.layout.settings_activity);
        // Both statics are assigned before any fragment is created, because
        // HeaderFragment.onCreatePreferences and the other fragments read them synchronously.
        _instance = this;
        _uemWorkspace = SplashActivity._uemWorkspace;

        //Подгружаем фрагмент
        if (savedInstanceState == null) {
            // Runs only on first creation. After recreation the fragment manager restores its own
            // fragments and back stack, and replacing here would throw away the restored fragment.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new HeaderFragment())
                    .commit();
        } else {
            // The title set by onPreferenceStartFragment or by a fragment's onCreateView is read
            // back from the bundle written in onSaveInstanceState.
            setTitle(savedInstanceState.getCharSequence(TITLE_TAG));
        }

        //При опустевшем стеке фрагментов возвращаем заголовок окна настроек
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        // A count of zero means the stack has been popped back to the header, so
                        // the activity's own title is restored. Pushed fragments set their own
                        // titles.
                        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                            setTitle(R.string.title_activity_settings);
                        }
                    }
                });

        //Добавляем кнопку "Назад" в панель действий
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the up arrow in the action bar. Pressing it reaches onSupportNavigateUp.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //Слушаем смену фрагментов и сохраняем имя текущего фрагмента
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Every navigation in this class replaces the content of R.id.settings, so the
                // first fragment the manager lists is the one in that container.
                Fragment currentFragment = getSupportFragmentManager().getFragments().get(0);
                _currentFragmentName = currentFragment.getClass().getSimpleName();
            }
        });
    }

    //При сохранении состояния сохраняем текущий заголовок
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores whatever title is on screen, including one a fragment set in its onCreateView, so
        // onCreate can restore it.
        savedInstanceState.putCharSequence(TITLE_TAG, getTitle());
    }

    //Обработка нажатия на кнопку "Назад"
    @Override
    public boolean onSupportNavigateUp() {
        // Up is routed to the same handling as Back: one back stack entry is popped, or the
        // activity finishes when at the header. super is not called, so no parent-activity
        // navigation takes place.
        onBackPressed();
        return false;
    }

    //При нажатии на кнопку "Назад"
    @Override
    public void onBackPressed() {
        switch (_currentFragmentName) {
        }
        // The superclass pops one entry from the fragment back stack, or finishes the activity
        // when the stack is empty.
        super.onBackPressed();
    }

    //Обработка нажатий на заголовки в списке сайдбара
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        // Extras attached to the clicked header preference in its XML become the new fragment's
        // arguments.
        Bundle args = pref.getExtras();
        // The fragment is built from the class name in the preference's fragment attribute,
        // through the manager's factory. That class therefore needs a public no-argument
        // constructor, as the public static nested fragments here have.
        final Fragment fragment = getSupportFragmentManager().getFragmentFactory().instantiate(
                getClassLoader(),
                pref.getFragment());
        fragment.setArguments(args);
        // The caller, normally HeaderFragment, becomes the target of the new fragment.
        fragment.setTargetFragment(caller, 0);
        // Replacing the container and recording a back stack entry lets Back return to the caller.
        // The commit also fires both back stack listeners registered in onCreate.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, fragment)
                .addToBackStack(null)
                .commit();
        // The title set here is overridden by list and editor fragments that set their own title
        // in onCreateView. The listener in onCreate restores the header title when the stack
        // empties.
        setTitle(pref.getTitle());
        // Returning true tells the preference library the navigation is handled, so it does not
        // start the fragment itself.
        return true;
    }

    //Фрагмент с главным меню (сайдбаром)
    public static class HeaderFragment extends PreferenceFragmentCompat {

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preferences below are looked up by the keys they have in header_preferences, so
            // those XML keys must match these strings.
            setPreferencesFromResource(R.xml.header_preferences, rootKey);

            PreferenceScreen preferenceScreen = getPreferenceScreen();

            SwitchPreference prefNfc = preferenceScreen.findPreference("settings_nfc");
            // The NFC switch gets the key that UemSettings uses for this setting, so the
            // preference library stores the toggle under that name. refreshPreference then reloads
            // the checked state, because the state was read under the XML key when the screen was
            // inflated.
            prefNfc.setKey(UemSettings.getPropertyKey(UemSettings.SUBKEY_USE_NFC));
            refreshPreference(prefNfc);
            prefNfc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Only switching on asks SplashActivity to enable NFC. Returning true in both
                    // cases lets the switch persist the new value under its new key.
                    if (newValue.equals(true)) {
                        SplashActivity._instance.requestEnableNFC(SettingsActivity._instance);
                    }
                    return true;
                }
            });

            SwitchPreference prefBle = preferenceScreen.findPreference("settings_ble");
            prefBle.setKey(UemSettings.getPropertyKey(UemSettings.SUBKEY_USE_BLUETOOTH));
            refreshPreference(prefBle);
            prefBle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Switching on asks for the Bluetooth adapter and binds the BLE service;
                    // switching off stops that service. Both calls go to SplashActivity's live
                    // instance, which must still exist while settings are open.
                    if (newValue.equals(true)) {
                        SplashActivity._instance.requestEnableBluetooth(SettingsActivity._instance);
                        SplashActivity._instance.bindUemBleService();
                    } else {
                        SplashActivity._instance.stopUemBleService();
                    }
                    return true;
                }
            });

            Preference prefOpenGPS = preferenceScreen.findPreference("open_gps_settings");
            // This entry is null-checked before use, unlike the other header preferences looked up
            // here.
            if (prefOpenGPS != null) {
                prefOpenGPS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the system location settings screen. Returning true marks the
                        // click as handled.
                        Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(gpsOptionsIntent);
                        Log.d("Log", "Open GPS settings");
                        return true;

                    }
                });
            }

            SwitchPreference prefAutoselect = preferenceScreen.findPreference("settings_autoselect");
            // Autoselection is rekeyed and refreshed the same way as the NFC switch, but it has no
            // listener; the library only persists its value.
            prefAutoselect.setKey(UemSettings.getPropertyKey(UemSettings.SUBKEY_AUTOSELECTION));
            refreshPreference(prefAutoselect);

            SwitchPreference prefAutoactivate = preferenceScreen.findPreference("settings_autoactivate");
            // Autoactivation follows the same pattern: a new key, a reload of the stored value,
            // and no change listener.
            prefAutoactivate.setKey(UemSettings.getPropertyKey(UemSettings.SUBKEY_AUTOACTIVATION));
            refreshPreference(prefAutoactivate);
        }
    }

    //Перечитывает сохранённое значение настройки после смены её ключа
    static private void refreshPreference(Preference pref) {
        // Starting at the preference's own class, the loop calls the protected
        // onSetInitialValue(boolean, Object) through reflection on every class up to, but not
        // including, Object. Classes that do not declare it throw NoSuchMethodException, which the
        // empty catch drops. The invoke makes the preference reload its stored value under the key
        // it now has. Example: a SwitchPreference rekeyed from "settings_nfc" shows the state
        // stored under the UemSettings key.
        Class cl = pref.getClass();
        while (cl != Object.class) {
            try {
                Method method = cl.getDeclaredMethod("onSetInitialValue", boolean.class, Object.class);
                method.setAccessible(true);
                method.invoke(pref, true, null);
            } catch (Exception ex) {
            }
            cl = cl.getSuperclass();
        }
    }

    /**
     * The activity forwards results from onRequestPermissionsResult to a fragment through this
     * callback. VirtualCardAddSecureFragment implements it.
     */
    public interface PermissionResultListener {
        void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Replaces any listener set before, so only the latest caller receives results.
     */
    public void setPermissionResultListener(PermissionResultListener listener) {
        mPermissionResultListener = listener;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super runs first so the framework's own dispatch still happens. The registered listener
        // then gets the same arrays unchanged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermissionResultListener != null) {
            mPermissionResultListener.onPermissionResult(requestCode, permissions, grantResults);
        }
    }

    //Фрагмент с настройками синхронизации
    public static class SyncFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Only inflates its XML, so its preferences are stored by the library under their XML
            // keys.
            setPreferencesFromResource(R.xml.sync_preferences, rootKey);
        }
    }

    //Фрагмент с редактированием связи карты с инфраструктурой
    public static class LinkEditFragment extends PreferenceFragmentCompat {

        /**
         * Filled from the "link_uuid" argument in onCreatePreferences. PreferenceFragmentCompat
         * calls that from onCreate, before onCreateView, so the button listeners below already see
         * the real value.
         */
        String _linkUUID = "";
        /**
         * Self-reference used inside anonymous listeners, where this refers to the listener.
         */
        PreferenceFragmentCompat _fragment = this;
        EditTextPreference _linkUUIDpref = null;
        SwitchPreference _linkBleAuto = null;
        Preference _linkBleRssiPref = null;
        ListPreference _linkVCpref = null;
        ListPreference _linkInfPref = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The library's view is cast to LinearLayout so a delete button can be appended under
            // the list. This relies on the library's root layout being a LinearLayout.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
            // Overrides the title that onPreferenceStartFragment or the list fragment left on the
            // activity.
            this.getActivity().setTitle(getString(R.string.card_infrastructure_link));

            //Кнопка "Удалить связь"
            Button buttonDelete = new Button(this.getActivity().getApplicationContext());
            buttonDelete.setText(getString(R.string.delete));
            root.addView(buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(getString(R.string.delete_link));
                    dialog.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The link is looked up by UUID when OK is pressed, then
                                    // deleted. Popping returns to LinksFragment, whose
                                    // onCreateView runs again and rebuilds the list without it.
                                    UemInfrastructureLink link = SettingsActivity._uemWorkspace.getInfrastructureLinks().findByUUID(_linkUUID);
                                    SettingsActivity._uemWorkspace.getInfrastructureLinks().deleteLink(link);
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            });
                    dialog.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes the dialog without changing anything.
                                    dialog.cancel();
                                }
                            });
                    dialog.show();
                }
            });

            // The root is made focusable and given focus so hardware key events reach its key
            // listener. Returning false hands every key, Back included, to the default handling,
            // which pops the back stack.
            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }
            });
            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflates the link editor screen. The listeners and key changes below work on the
            // preferences it creates.
            setPreferencesFromResource(R.xml.link_edit_preferences, rootKey);

            PreferenceScreen preferenceScreen = getPreferenceScreen();

            //Получаем UUID редактируемой связи
            Bundle args = getArguments();
            _linkUUIDpref = preferenceScreen.findPreference("link_uuid");
            // Returning false rejects every edit, so the field shows the link's UUID but never
            // changes or stores it.
            _linkUUIDpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return false;
                }
            });
            // Both LinksFragment paths put "link_uuid" into the arguments, so getArguments is
            // non-null here. The UUID is written into the field only when the argument is present.
            _linkUUID = args.getString("link_uuid");
            if (_linkUUID != null) {
                _linkUUIDpref.setText(_linkUUID);
                _linkUUIDpref.setSummary(_linkUUID);
            }

            //Выбор VC
            _linkVCpref = preferenceScreen.findPreference("link_vc_uuid");
            // Entries show card names, and the value stored for each choice is the card's UUID.
            _linkVCpref.setEntries(SettingsActivity._uemWorkspace.getVirtualCards().getNamesArray());
            _linkVCpref.setEntryValues(SettingsActivity._uemWorkspace.getVirtualCards().getUUIDsArray());
            _linkVCpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // On a pick, the link is fetched again, given the chosen card UUID and saved.
                    // The summary then shows that card's name, or its UUID when the name is empty.
                    // The card is looked up from a value taken from the card list, so it is
                    // expected to exist.
                    UemInfrastructureLink link = SettingsActivity._uemWorkspace.getInfrastructureLinks().findByUUID(_linkUUID);
                    String newValue = (String) newValueObject;
                    link.setVCuuid(newValue);
                    link.saveVCuuid();
                    String newName = SettingsActivity._uemWorkspace.getVirtualCards().findByUUID(newValue).loadName();
                    if (newName.isEmpty()) newName = newValue;
                    preference.setSummary(newName);
                    return true;
                }
            });

            // Initial summary: a card that cannot be found shows the "no" string, and a card with
            // an empty name shows its UUID instead.
            UemInfrastructureLink link = SettingsActivity._uemWorkspace.getInfrastructureLinks().findByUUID(_linkUUID);
            String vcUUID = link.loadVCuuid();
            UemVirtualCard virtualCard = SettingsActivity._uemWorkspace.getVirtualCards().findByUUID(vcUUID);
            String vcName = (virtualCard != null) ? (virtualCard.loadName()) : getString(R.string.no);
            if (vcName.isEmpty()) vcName = vcUUID;
            _linkVCpref.setSummary(vcName);

            //Выбор инфроструктуры
            _linkInfPref = preferenceScreen.findPreference("link_inf_id");
            // Entries show infrastructure titles, and the stored value is the infrastructure ID.
            _linkInfPref.setEntries(SettingsActivity._uemWorkspace.getInfrastructures().getTitlesArray());
            _linkInfPref.setEntryValues(SettingsActivity._uemWorkspace.getInfrastructures().getIDsArray());
            _linkInfPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // Saves the chosen infrastructure ID on the link, then shows that
                    // infrastructure's title as the summary.
                    UemInfrastructureLink link = SettingsActivity._uemWorkspace.getInfrastructureLinks().findByUUID(_linkUUID);
                    String newValue = (String) newValueObject;
                    link.setInfrastructureID(newValue);
                    link.saveInfrastructureID();
                    UemInfrastructure infrastructure = SettingsActivity._uemWorkspace.getInfrastructures().findByID(newValue);
                    preference.setSummary(infrastructure.loadTitle());
                    return true;
                }
            });

            // A missing infrastructure shows the "no" string. Unlike the card summary, an empty
            // title has no UUID fallback.
            String infID = link.loadInfrastructureID();
            UemInfrastructure infrastructure = SettingsActivity._uemWorkspace.getInfrastructures().findByID(infID);
            String infName = (infrastructure != null) ? (infrastructure.loadTitle()) : (getString(R.string.no));
            _linkInfPref.setSummary(infName);

            //Флаг автоматического включения
            _linkBleAuto = findPreference("link_auto");
            // The switch is rekeyed to the link's own auto property, so the library persists
            // toggles there. Its listener accepts every change. The initial checked state comes
            // from loadAutoactivate rather than refreshPreference.
            _linkBleAuto.setKey(link.getPropertyKey(UemInfrastructureLinks.SUBKEY_PROP_AUTO));
            _linkBleAuto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            boolean auto = link.loadAutoactivate();
            _linkBleAuto.setChecked(auto);

            //Уровень RSSI для автоматического включения
            _linkBleRssiPref = findPreference("link_rssi");
            // The default is set before the key changes. Together with setPersistent(true), the
            // value is then stored under the link's RSSI property key.
            _linkBleRssiPref.setDefaultValue(99);
            _linkBleRssiPref.setKey(link.getPropertyKey(UemInfrastructureLinks.SUBKEY_PROP_RSSI));
            _linkBleRssiPref.setPersistent(true);
            _linkBleRssiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // The value arrives as an Integer. A zero becomes 1 only for the summary text;
                    // the library stores the value it was handed. Example: moving to 70 shows the
                    // "$1" placeholder as "-70", and 0 shows "-1".
                    int newValue = (Integer) newValueObject;
                    if (newValue == 0) newValue = 1;
                    preference.setSummary(_fragment.getString(R.string.settings_vc_rssi).replace("$1", "-" + newValue));
                    return true;
                }
            });
            // The stored RSSI is inserted into the placeholder exactly as loadRSSI returns it,
            // with no sign added.
            int rssi = link.loadRSSI();
            _linkBleRssiPref.setSummary(_fragment.getString(R.string.settings_vc_rssi).replace("$1", "" + rssi));
        }
    }

    //Фрагмент со списком связей карт с инфраструктурами
    public static class LinksFragment extends PreferenceFragmentCompat {

        public final Fragment _fragment = this;

        //Список связей
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Cast so the add button can be appended below the preference list.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

            // Final local that the click listeners capture, since this inside them refers to the
            // listener.
            final LinksFragment linksFragment = this;

            // The title set here is restored each time the list returns from the back stack,
            // because onCreateView runs again.
            this.getActivity().setTitle(getString(R.string.links_list_header));

            //Создание FAB "Добавить"
            FloatingActionButton btn = new FloatingActionButton(this.getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // setMargins takes pixels, so the 30-unit margin is in raw pixels, not dp.
            layoutParams.setMargins(30, 30, 30, 30);
            btn.setLayoutParams(layoutParams);
            btn.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_add_black_24dp));
            root.addView(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The link is created before the editor opens, so LinkEditFragment can find it
                    // by UUID. The editor is pushed on the back stack with that UUID as
                    // "link_uuid".
                    UemInfrastructureLink newLink = SettingsActivity._uemWorkspace.getInfrastructureLinks().createLink();
                    String newUUID = newLink.getUUID();

                    Bundle args = new Bundle();
                    final Fragment fragment = linksFragment.getActivity().getSupportFragmentManager().getFragmentFactory().instantiate(
                            linksFragment.getActivity().getClassLoader(),
                            LinkEditFragment.class.getName());
                    args.putString("link_uuid", newUUID);
                    fragment.setArguments(args);
                    fragment.setTargetFragment(linksFragment, 0);
                    linksFragment.getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });

            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }
            });

            //Создание списка связей
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            // Runs on every onCreateView, including each return from the back stack, while the
            // preference screen survives between views. Clearing first keeps rows from being added
            // twice.
            preferenceScreen.removeAll();

            // Reloads cards, infrastructures and links so names and titles reflect changes made in
            // the editors before the rows are built.
            SettingsActivity._uemWorkspace.getVirtualCards().reloadList();
            SettingsActivity._uemWorkspace.getInfrastructures().reloadList();
            SettingsActivity._uemWorkspace.getInfrastructureLinks().reloadList();
            // getCount is re-read on each pass, and each index is turned into a link UUID, then
            // the link itself.
            for (int i = 0; i < SettingsActivity._uemWorkspace.getInfrastructureLinks().getCount(); i++) {
                Preference pref = new Preference(preferenceScreen.getContext());

                // Final copy captured by this row's click listener, so each row opens its own
                // link.
                final String linkUUID = SettingsActivity._uemWorkspace.getInfrastructureLinks().getUUID(i);

                UemInfrastructureLink link = SettingsActivity._uemWorkspace.getInfrastructureLinks().findByUUID(linkUUID);

                String vcUUID = link.loadVCuuid();
                UemVirtualCard virtualCard = SettingsActivity._uemWorkspace.getVirtualCards().findByUUID(vcUUID);
                // A card that cannot be found is shown as the "no" string; the same fallback is
                // used for the infrastructure below.
                String vcName = (virtualCard != null) ? (virtualCard.loadName()) : getString(R.string.no);

                String infID = link.loadInfrastructureID();
                UemInfrastructure infrastructure = SettingsActivity._uemWorkspace.getInfrastructures().findByID(infID);
                String infName = (infrastructure != null) ? (infrastructure.loadTitle()) : (getString(R.string.no));

                // The row title names the card and the summary names the infrastructure, each
                // prefixed with its label string.
                pref.setTitle(getString(R.string.virtual_card) + ": " + vcName);
                pref.setSummary(getString(R.string.infrastructure) + ": " + infName);
                pref.setIcon(R.drawable.ic_link_black_24dp);

                // Opens the editor for this existing link the same way the add button does, with
                // this row's UUID.
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Bundle args = new Bundle();
                        final Fragment fragment = linksFragment.getActivity().getSupportFragmentManager().getFragmentFactory().instantiate(
                                linksFragment.getActivity().getClassLoader(),
                                LinkEditFragment.class.getName());
                        args.putString("link_uuid", linkUUID);
                        fragment.setArguments(args);
                        fragment.setTargetFragment(linksFragment, 0);
                        linksFragment.getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings, fragment)
                                .addToBackStack(null)
                                .commit();
                        return true;
                    }
                });
                preferenceScreen.addPreference(pref);
            }
            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Runs from onCreate, before onCreateView. onCreateView then clears whatever this XML
            // put on the screen and fills it with one row per link.
            setPreferencesFromResource(R.xml.links_list_preferences, rootKey);
        }
    }

    //Фрагмент с редактированием пар
    public static class PairEditFragment extends PreferenceFragmentCompat {

        /**
         * Set from the "pair_uuid" argument in onCreatePreferences, before onCreateView builds the
         * delete button that uses it.
         */
        String _pairUUID = "";
        PreferenceFragmentCompat _fragment = this;
        EditTextPreference _pairUUIDpref = null;
        SwitchPreference _pairBleAuto = null;
        Preference _pairBleRssiPref = null;
        ListPreference _pairVCpref = null;
        ListPreference _pairReaderPref = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Cast so the delete button can be added under the preference list.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
            this.getActivity().setTitle(getString(R.string.card_reader_pair));

            //Кнопка "Удалить пару"
            Button buttonDelete = new Button(this.getActivity().getApplicationContext());
            buttonDelete.setText(getString(R.string.delete));
            root.addView(buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(getString(R.string.delete_pair));
                    dialog.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // On confirmation, the pair is looked up by UUID and deleted.
                                    // Popping returns to PairsFragment, which rebuilds its list
                                    // without the pair.
                                    UemReaderPair pair = SettingsActivity._uemWorkspace.getReaderPairs().findByUUID(_pairUUID);
                                    SettingsActivity._uemWorkspace.getReaderPairs().deletePair(pair);
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            });
                    dialog.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    dialog.show();
                }
            });

            // Focus on the root lets it receive key events. Its listener passes every key on, so
            // Back pops as usual.
            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }

            });
            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflates the pair editor screen. The preferences below are then bound to the pair
            // identified by "pair_uuid".
            setPreferencesFromResource(R.xml.pair_edit_preferences, rootKey);

            PreferenceScreen preferenceScreen = getPreferenceScreen();

            //Получаем UUID редактируемой пары
            Bundle args = getArguments();
            _pairUUIDpref = preferenceScreen.findPreference("pair_uuid");
            // Rejecting every change keeps the displayed UUID read-only.
            _pairUUIDpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return false;
                }
            });
            // PairsFragment always supplies "pair_uuid". The field is filled only when the
            // argument is present.
            _pairUUID = args.getString("pair_uuid");
            if (_pairUUID != null) {
                _pairUUIDpref.setText(_pairUUID);
                _pairUUIDpref.setSummary(_pairUUID);
            }

            //Выбор VC
            _pairVCpref = preferenceScreen.findPreference("pair_vc_uuid");
            // Card names as entries, card UUIDs as the stored values, the same as in the link
            // editor.
            _pairVCpref.setEntries(SettingsActivity._uemWorkspace.getVirtualCards().getNamesArray());
            _pairVCpref.setEntryValues(SettingsActivity._uemWorkspace.getVirtualCards().getUUIDsArray());
            _pairVCpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // On a pick, the pair is fetched again, given the card UUID and saved. The
                    // summary falls back to the UUID when the chosen card has an empty name.
                    UemReaderPair pair = SettingsActivity._uemWorkspace.getReaderPairs().findByUUID(_pairUUID);
                    String newValue = (String) newValueObject;
                    pair.setVCuuid(newValue);
                    pair.saveVCuuid();
                    String newName = SettingsActivity._uemWorkspace.getVirtualCards().findByUUID(newValue).loadName();
                    if (newName.isEmpty()) newName = newValue;
                    preference.setSummary(newName);
                    return true;
                }
            });

            // Initial card summary: the "no" string when the card is missing, its UUID when its
            // name is empty.
            UemReaderPair pair = SettingsActivity._uemWorkspace.getReaderPairs().findByUUID(_pairUUID);
            String vcUUID = pair.loadVCuuid();
            UemVirtualCard virtualCard = SettingsActivity._uemWorkspace.getVirtualCards().findByUUID(vcUUID);
            String vcName = (virtualCard != null) ? (virtualCard.loadName()) : getString(R.string.no);
            if (vcName.isEmpty()) vcName = vcUUID;
            _pairVCpref.setSummary(vcName);

            //Выбор ридера
            _pairReaderPref = preferenceScreen.findPreference("pair_rdr_uuid");
            // Entries come from loadTitlesArray, and the stored values are reader UUIDs.
            _pairReaderPref.setEntries(SettingsActivity._uemWorkspace.getReaders().loadTitlesArray());
            _pairReaderPref.setEntryValues(SettingsActivity._uemWorkspace.getReaders().getUUIDsArray());
            _pairReaderPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // Saves the chosen reader UUID on the pair and shows that reader's title as
                    // the summary.
                    UemReaderPair pair = SettingsActivity._uemWorkspace.getReaderPairs().findByUUID(_pairUUID);
                    String newValue = (String) newValueObject;
                    pair.setReaderUUID(newValue);
                    pair.saveReaderUUID();
                    UemReader reader = SettingsActivity._uemWorkspace.getReaders().findByUUID(newValue);
                    preference.setSummary(reader.loadTitle());
                    return true;
                }
            });

            // The "no" string is shown when the pair's reader cannot be found.
            String rdrUUID = pair.loadReaderUUID();
            UemReader reader = SettingsActivity._uemWorkspace.getReaders().findByUUID(rdrUUID);
            String rdrName = (reader != null) ? (reader.loadTitle()) : (getString(R.string.no));
            _pairReaderPref.setSummary(rdrName);

            //Флаг автоматического включения
            _pairBleAuto = findPreference("pair_auto");
            // The switch persists under the pair's auto property key. Its initial state is set
            // from loadAutoActivate.
            _pairBleAuto.setKey(pair.getPropertyKey(UemReaderPairs.SUBKEY_PROP_AUTO));
            _pairBleAuto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            boolean auto = pair.loadAutoActivate();
            _pairBleAuto.setChecked(auto);

            //Уровень RSSI для автоматического включения
            _pairBleRssiPref = findPreference("pair_rssi");
            // Unlike the link editor, no default value is set before rekeying. The value persists
            // under the pair's RSSI key.
            _pairBleRssiPref.setKey(pair.getPropertyKey(UemReaderPairs.SUBKEY_PROP_RSSI));
            _pairBleRssiPref.setPersistent(true);
            _pairBleRssiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // Zero is shown as "-1" and any other value as its negative, for example 55
                    // becomes "-55". Only the summary changes; the stored value is the one the
                    // library was handed.
                    int newValue = (Integer) newValueObject;
                    if (newValue == 0) newValue = 1;
                    preference.setSummary(_fragment.getString(R.string.settings_vc_rssi).replace("$1", "-" + newValue));
                    return true;
                }
            });
            // The initial summary uses loadRSSI's result as it is.
            int rssi = pair.loadRSSI();
            _pairBleRssiPref.setSummary(_fragment.getString(R.string.settings_vc_rssi).replace("$1", "" + rssi));
        }

    }

    //Фрагмент со списком пар
    public static class PairsFragment extends PreferenceFragmentCompat {

        public final Fragment _fragment = this;

        //Список пар
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Cast so the add button can be appended to the layout.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

            final PairsFragment pairsFragment = this;

            this.getActivity().setTitle(getString(R.string.pairs_list_header));

            //Создание FAB "Добавить"
            FloatingActionButton btn = new FloatingActionButton(this.getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(30, 30, 30, 30);
            btn.setLayoutParams(layoutParams);
            btn.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_add_black_24dp));
            root.addView(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A new pair is created and gets a UUID before PairEditFragment opens. The
                    // editor's findByUUID depends on that.
                    UemReaderPair newPair = SettingsActivity._uemWorkspace.getReaderPairs().createPair();
                    String newUUID = newPair.getUUID();
                    Bundle args = new Bundle();
                    final Fragment fragment = pairsFragment.getActivity().getSupportFragmentManager().getFragmentFactory().instantiate(
                            pairsFragment.getActivity().getClassLoader(),
                            PairEditFragment.class.getName());
                    args.putString("pair_uuid", newUUID);
                    fragment.setArguments(args);
                    fragment.setTargetFragment(pairsFragment, 0);
                    pairsFragment.getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });

            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }
            });

            //Создание списка пар
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            // The rows from the last view are cleared first, because this method runs again on
            // every return to the list.
            preferenceScreen.removeAll();

            // Reloads cards, readers and pairs, whose names and titles the rows below show.
            SettingsActivity._uemWorkspace.getVirtualCards().reloadList();
            SettingsActivity._uemWorkspace.getReaders().reloadList();
            SettingsActivity._uemWorkspace.getReaderPairs().reloadList();
            for (int i = 0; i < SettingsActivity._uemWorkspace.getReaderPairs().getCount(); i++) {
                Preference pref = new Preference(preferenceScreen.getContext());

                // Final copy of this row's pair UUID, captured by its click listener.
                final String pairUUID = SettingsActivity._uemWorkspace.getReaderPairs().getUUID(i);
                UemReaderPair pair = SettingsActivity._uemWorkspace.getReaderPairs().findByUUID(pairUUID);

                String vcUUID = pair.loadVCuuid();
                String rdrUUID = pair.loadReaderUUID();

                UemVirtualCard virtualCard = SettingsActivity._uemWorkspace.getVirtualCards().findByUUID(vcUUID);
                String vcName = (virtualCard != null) ? (virtualCard.loadName()) : getString(R.string.no);

                UemReader reader = SettingsActivity._uemWorkspace.getReaders().findByUUID(rdrUUID);
                // A reader that cannot be found is shown as the "no" string, the same fallback the
                // card name uses.
                String rdrName = (reader != null) ? (reader.loadTitle()) : (getString(R.string.no));

                // Card in the title, reader in the summary.
                pref.setTitle(getString(R.string.virtual_card) + ": " + vcName);
                pref.setSummary(getString(R.string.reader) + ": " + rdrName);
                pref.setIcon(R.drawable.ic_linear_scale_black_24dp);

                // Pushes PairEditFragment for this row's pair onto the back stack.
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Bundle args = new Bundle();
                        final Fragment fragment = pairsFragment.getActivity().getSupportFragmentManager().getFragmentFactory().instantiate(
                                pairsFragment.getActivity().getClassLoader(),
                                PairEditFragment.class.getName());
                        args.putString("pair_uuid", pairUUID);
                        fragment.setArguments(args);
                        fragment.setTargetFragment(pairsFragment, 0);
                        pairsFragment.getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings, fragment)
                                .addToBackStack(null)
                                .commit();
                        return true;
                    }
                });
                preferenceScreen.addPreference(pref);
            }
            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflated first; onCreateView then clears and refills the screen from the workspace.
            setPreferencesFromResource(R.xml.pairs_list_preferences, rootKey);
        }

    }

    //Фрагмент с редактированием информации об инфраструктуре
    public static class InfrastructureEditFragment extends PreferenceFragmentCompat {

        /**
         * Set from the "inf_id" argument before onCreateView runs.
         */
        String _infID = "";
        PreferenceFragmentCompat _fragment = this;
        EditTextPreference _infIDpref = null;
        EditTextPreference _infNamePref = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Cast so a delete button can be added under the preferences.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
            this.getActivity().setTitle(getString(R.string.infrastructure));

            //Кнопка "Удалить инфраструктуру"
            Button buttonDelete = new Button(this.getActivity().getApplicationContext());
            buttonDelete.setText(getString(R.string.delete));
            root.addView(buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(getString(R.string.delete_inf));
                    dialog.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Links that point at this infrastructure are deleted before
                                    // the infrastructure itself, so no remaining link refers to
                                    // it. Popping returns to the list, which rebuilds its rows.
                                    UemInfrastructure infrastructure = SettingsActivity._uemWorkspace.getInfrastructures().findByID(_infID);
                                    //Удаляем все связи с этой инфраструктурой
                                    SettingsActivity._uemWorkspace.getInfrastructureLinks().deleteLinksWithInfrastructure(infrastructure);
                                    SettingsActivity._uemWorkspace.getInfrastructures().deleteInfrastructure(infrastructure);
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            });
                    dialog.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    dialog.show();
                }
            });

            // Focus on the root routes key events to a listener that lets every key through to
            // normal handling.
            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }
            });
            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflates the infrastructure editor screen. The preferences below are then bound to
            // the infrastructure named by "inf_id".
            setPreferencesFromResource(R.xml.inf_edit_preferences, rootKey);

            PreferenceScreen preferenceScreen = getPreferenceScreen();

            //Получаем идентификатор редактируемой инфраструктуры
            Bundle args = getArguments();
            _infIDpref = preferenceScreen.findPreference("inf_id");
            // The ID field rejects every change, so it only displays the ID.
            _infIDpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return false;
                }
            });
            // InfrastructuresFragment passes "inf_id". The field is filled only when the argument
            // is non-null.
            _infID = args.getString("inf_id");
            if (_infID != null) {
                _infIDpref.setText(_infID);
                _infIDpref.setSummary(_infID);
            }

            //Имя инфраструктуры
            UemInfrastructure infrastructure = SettingsActivity._uemWorkspace.getInfrastructures().findByID(_infID);
            _infNamePref = preferenceScreen.findPreference("inf_name");
            // The name field is rekeyed to the infrastructure's name property, so the string the
            // library persists lands under that key. The infrastructure must exist for
            // getPropertyKey to be called.
            _infNamePref.setKey(infrastructure.getPropertyKey(UemInfrastructures.SUBKEY_PROP_NAME));
            _infNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // Only the summary is updated here. Returning true lets the library store the
                    // string.
                    String newValue = (String) newValueObject;
                    preference.setSummary(newValue);
                    return true;
                }
            });
            // Text and summary are filled only when loadName returns a value.
            String name = infrastructure.loadName();
            if (name != null) {
                _infNamePref.setText(name);
                _infNamePref.setSummary(name);
            }
        }

    }

    //Фрагмент со списком инфраструктур
    public static class InfrastructuresFragment extends PreferenceFragmentCompat {

        public final Fragment _fragment = this;

        //Список идентификаторов инфраструктур
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Cast so the add button can be appended.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

            this.getActivity().setTitle(getString(R.string.inf_list_header));

            //Создание FAB "Добавить"
            FloatingActionButton btn = new FloatingActionButton(this.getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(30, 30, 30, 30);
            btn.setLayoutParams(layoutParams);
            btn.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_add_black_24dp));
            root.addView(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog's field starts with a default ID, fully selected so typing
                    // replaces it.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    final EditText editText = new EditText(getActivity());
                    editText.setText(getString(R.string.edit_inf_default_id));
                    editText.setSelectAllOnFocus(true);
                    editText.requestFocus();
                    dialog.setTitle(getString(R.string.edit_inf_id));
                    dialog.setView(editText);
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String id = editText.getText().toString();
                            // An empty ID does nothing, and the dialog still closes.
                            if (id.isEmpty()) return;
                            // Adds the infrastructure under the typed ID.
                            SettingsActivity._uemWorkspace.getInfrastructures().addInfrastructure(id);
                            //Обновляем фрагмент-список
                            getActivity().getSupportFragmentManager().beginTransaction().detach(_fragment).
                                    commit();
                            // Detaching and then attaching in two commits destroys and recreates
                            // this fragment's view. onCreateView runs again and the list shows the
                            // new entry.
                            getActivity().getSupportFragmentManager().beginTransaction().
                                    attach(_fragment).commit();
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialogToShow = dialog.show();
                    // The dialog's window exists only after show, so the keyboard is forced
                    // visible afterwards.
                    dialogToShow.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }
            });

            //Создание списка инфраструктур
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            // Clears rows from any earlier view before rebuilding from the reloaded list.
            preferenceScreen.removeAll();

            SettingsActivity._uemWorkspace.getInfrastructures().reloadList();
            for (int i = 0; i < SettingsActivity._uemWorkspace.getInfrastructures().getCount(); i++) {
                Preference pref = new Preference(preferenceScreen.getContext());

                // Entries are read by position. Each row shows the name as its title and the ID as
                // its summary.
                UemInfrastructure infrastructure = SettingsActivity._uemWorkspace.getInfrastructures().getByPos(i);

                final String infID = infrastructure.getID();

                String name = infrastructure.loadName();

                pref.setTitle(name);
                pref.setSummary(infID);
                pref.setIcon(R.drawable.ic_domain_black_24dp);

                InfrastructuresFragment infFragment = this;
                // Opens InfrastructureEditFragment with this row's ID under "inf_id".
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Bundle args = new Bundle();
                        final Fragment fragment = infFragment.getActivity().getSupportFragmentManager().getFragmentFactory().instantiate(
                                infFragment.getActivity().getClassLoader(),
                                InfrastructureEditFragment.class.getName());
                        args.putString("inf_id", infID);
                        fragment.setArguments(args);
                        fragment.setTargetFragment(infFragment, 0);
                        infFragment.getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings, fragment)
                                .addToBackStack(null)
                                .commit();
                        return true;
                    }
                });
                preferenceScreen.addPreference(pref);
            }
            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflated in onCreate; the rows are built later in onCreateView.
            setPreferencesFromResource(R.xml.inf_list_preferences, rootKey);

        }

    }

    //Фрагмент с редактированием информации о ридере
    public static class ReaderEditFragment extends PreferenceFragmentCompat {

        /**
         * Set from the "rdr_uuid" argument in onCreatePreferences, before onCreateView uses it.
         */
        String _rdrUUID = "";
        PreferenceFragmentCompat _fragment = this;
        EditTextPreference _rdrUUIDpref = null;
        EditTextPreference _rdrSearchCodePref = null;
        EditTextPreference _rdrNamePref = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Cast so a delete button can be added.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
            this.getActivity().setTitle(getString(R.string.reader));

            //Кнопка "Удалить ридер"
            Button buttonDelete = new Button(this.getActivity().getApplicationContext());
            buttonDelete.setText(getString(R.string.delete));
            root.addView(buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(getString(R.string.delete_reader));
                    dialog.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The title is read before anything is deleted and is used to
                                    // remove the reader from SplashActivity's title list and RSSI
                                    // map. Pairs that use the reader go next, then the reader,
                                    // then the stack pops back to the list.
                                    UemReader reader = SettingsActivity._uemWorkspace.getReaders().findByUUID(_rdrUUID);
                                    //Обновляем общий список ридеров для сканирования
                                    String rdrName = reader.loadTitle();
                                    SplashActivity._instance._readerTitles.remove(rdrName);
                                    SplashActivity._instance._readerTitleRssiMap.remove(rdrName);
                                    SplashActivity._instance._readerTitlesAdapter.notifyDataSetChanged();
                                    //Удаляем все пары с этим ридером
                                    SettingsActivity._uemWorkspace.getReaderPairs().deletePairsWithReader(reader);
                                    SettingsActivity._uemWorkspace.getReaders().deleteReader(reader);
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            });
                    dialog.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    dialog.show();
                }
            });

            // Focus on the root lets its key listener see keys. Every key, Back included, still
            // gets the default handling.
            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }
            });
            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflates the reader editor screen. The preferences below are then bound to the
            // reader named by "rdr_uuid".
            setPreferencesFromResource(R.xml.reader_edit_preferences, rootKey);

            PreferenceScreen preferenceScreen = getPreferenceScreen();

            //UUID ридера
            Bundle args = getArguments();
            _rdrUUIDpref = preferenceScreen.findPreference("rdr_uuid");
            // Returning false keeps the reader UUID field read-only.
            _rdrUUIDpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return false;
                }
            });
            // ReadersFragment always passes "rdr_uuid"; the field is filled when it is present.
            _rdrUUID = args.getString("rdr_uuid");
            if (_rdrUUID != null) {
                _rdrUUIDpref.setText(_rdrUUID);
                _rdrUUIDpref.setSummary(_rdrUUID);
            }

            //Адрес ридера
            UemReader reader = SettingsActivity._uemWorkspace.getReaders().findByUUID(_rdrUUID);
            // The search code field is rekeyed to the reader's search code property, so the
            // library persists edits there as well.
            _rdrSearchCodePref = preferenceScreen.findPreference("rdr_search_code");
            _rdrSearchCodePref.setKey(reader.getPropertyKey(UemReaders.SUBKEY_PROP_SEARCH_CODE));
            _rdrSearchCodePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // The reader is looked up again and its current title is read before the new
                    // code is saved, so the entry searched for in _readerTitles is the one shown
                    // before the change.
                    String newValue = (String) newValueObject;
                    preference.setSummary(newValue);
                    //Обновляем общий список ридеров
                    UemReader reader = SettingsActivity._uemWorkspace.getReaders().findByUUID(_rdrUUID);
                    //Запоминаем прежний заголовок ридера
                    String oldTitle = reader.loadTitle();
                    // The code is set and saved through the reader as well as by the library. The
                    // title read after this replaces the old one in the list.
                    reader.setSearchCode(newValue);
                    reader.saveSearchCode();
                    // The index is advanced before the comparison, so it equals the position of
                    // the matching title. Only the first match is replaced.
                    int index = -1;
                    for (String rdrTitle : SplashActivity._instance._readerTitles) {
                        index++;
                        if (rdrTitle.equals(oldTitle)) {
                            //Заменяем его на новый
                            SplashActivity._instance._readerTitles.set(index, reader.loadTitle());
                            break;
                        }
                    }
                    // The RSSI map is keyed here by the new search code, not by the title, and
                    // gets -99 only when the key is new.
                    if (!SplashActivity._instance._readerTitleRssiMap.containsKey(newValue)) {
                        SplashActivity._instance._readerTitleRssiMap.put(newValue, -99);
                    }
                    // Tells SplashActivity's list adapter to redraw with the changed title.
                    SplashActivity._instance._readerTitlesAdapter.notifyDataSetChanged();
                    return true;
                }
            });
            // Text and summary are filled only when a search code is stored.
            String searchCode = reader.loadSearchCode();
            if (searchCode != null) {
                _rdrSearchCodePref.setText(searchCode);
                _rdrSearchCodePref.setSummary(searchCode);
            }

            //Имя ридера
            _rdrNamePref = preferenceScreen.findPreference("rdr_name");
            // The name field is bound to the reader's name property key.
            _rdrNamePref.setKey(reader.getPropertyKey(UemReaders.SUBKEY_PROP_NAME));
            _rdrNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // The new name is saved through the reader as well as by the library, and the
                    // summary is set on the stored field rather than on the parameter.
                    UemReader reader = SettingsActivity._uemWorkspace.getReaders().findByUUID(_rdrUUID);
                    String newValue = (String) newValueObject;
                    reader.setName(newValue);
                    reader.saveName();
                    _rdrNamePref.setSummary(newValue);
                    return true;
                }
            });
            // Skipped when no name is stored.
            String name = reader.loadName();
            if (name != null) {
                _rdrNamePref.setText(name);
                _rdrNamePref.setSummary(name);
            }
        }
    }

    //Фрагмент со списком ридеров
    public static class ReadersFragment extends PreferenceFragmentCompat {

        public final Fragment _fragment = this;

        //Список ридеров
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Cast so the add button can be appended.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

            this.getActivity().setTitle(getString(R.string.readers_list_header));

            //Создание FAB "Добавить ридер"
            FloatingActionButton btn = new FloatingActionButton(this.getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(30, 30, 30, 30);
            btn.setLayoutParams(layoutParams);
            btn.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_add_black_24dp));
            root.addView(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog is prefilled with a default reader name, selected so typing
                    // replaces it.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    final EditText editText = new EditText(getActivity());
                    editText.setText(getString(R.string.edit_reader_default_name));
                    editText.setSelectAllOnFocus(true);
                    editText.requestFocus();
                    dialog.setTitle(getString(R.string.edit_reader_user_name));
                    dialog.setView(editText);
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = editText.getText().toString();
                            // An empty name adds nothing. No duplicate check is made for readers.
                            if (name.isEmpty()) return;
                            //Добавляем ридера в общий список для сканирования
                            SplashActivity._instance._readerTitles.add(name);
                            // A new reader enters SplashActivity's RSSI map at -99, next to its
                            // title in the list.
                            SplashActivity._instance._readerTitleRssiMap.put(name, -99);
                            SplashActivity._instance._readerTitlesAdapter.notifyDataSetChanged();
                            //Создаем ридер
                            UemReader newReader = SettingsActivity._uemWorkspace.getReaders().createReader();
                            // The reader is created, named and saved. saveList then stores the
                            // workspace's reader list with it.
                            newReader.setName(name);
                            newReader.saveName();
                            SettingsActivity._uemWorkspace.getReaders().saveList();
                            //Обновляем фрагмент-список
                            getActivity().getSupportFragmentManager().beginTransaction().detach(_fragment).
                                    commit();
                            // Detach then attach recreates this fragment's view, so the list is
                            // rebuilt and includes the new reader.
                            getActivity().getSupportFragmentManager().beginTransaction().
                                    attach(_fragment).commit();
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialogToShow = dialog.show();
                    dialogToShow.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }
            });

            //Создание списка ридеров
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            // Removes the previous rows, since onCreateView also runs on every return from the
            // back stack.
            preferenceScreen.removeAll();

            // Reloaded so titles edited in ReaderEditFragment show up.
            SettingsActivity._uemWorkspace.getReaders().reloadList();
            for (int i = 0; i < SettingsActivity._uemWorkspace.getReaders().getCount(); i++) {
                Preference pref = new Preference(preferenceScreen.getContext());

                // Each row shows the reader's title, with its UUID as the summary.
                UemReader reader = SettingsActivity._uemWorkspace.getReaders().getAt(i);

                final String rdrUUID = reader.getUUID();

                String name = reader.loadTitle();

                pref.setTitle(name);
                pref.setSummary(rdrUUID);
                pref.setIcon(R.drawable.ic_settings_remote_black_24dp);

                // Final copy of this fragment for the click listener, which opens
                // ReaderEditFragment with "rdr_uuid".
                final Fragment readersFragment = this;
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Bundle args = new Bundle();
                        final Fragment fragment = readersFragment.getActivity().getSupportFragmentManager().getFragmentFactory().instantiate(
                                readersFragment.getActivity().getClassLoader(),
                                ReaderEditFragment.class.getName());
                        args.putString("rdr_uuid", rdrUUID);
                        fragment.setArguments(args);
                        fragment.setTargetFragment(readersFragment, 0);
                        readersFragment.getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings, fragment)
                                .addToBackStack(null)
                                .commit();
                        return true;
                    }
                });
                preferenceScreen.addPreference(pref);
            }
            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.readers_list_preferences, rootKey);
        }

    }


    //Фрагмент с добавлением защищенного идентификатора
    public static class VirtualCardAddSecureStep2Fragment extends PreferenceFragmentCompat {

        /**
         * The card being given a secure identifier, from the "vc_uuid" argument.
         */
        String _vcUUID = "";
        /**
         * The string for the external tool, from the "wt_code" argument. It is null when the
         * argument is missing.
         */
        String _wtCode = "";
        PreferenceFragmentCompat _fragment = this;
        /**
         * Editable field holding the code, so the user can select and copy it.
         */
        EditText _etWtCode = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Cast so the text, field and button can be appended under the preferences.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
            this.getActivity().setTitle(getString(R.string.copy_string_to_wiegandtool));

            //Текст
            TextView tv = new TextView(this.getContext());
            tv.setText(getString(R.string.copy_string_to_wiegandtool));
            root.addView(tv);

            //Поле, в котором выводится строка для wiegandtool
            _etWtCode = new EditText(this.getContext());
            // onCreatePreferences has already run, so _wtCode holds the argument. A null code
            // leaves the field empty.
            if (_wtCode != null) {
                _etWtCode.setText(_wtCode);
            }
            root.addView(_etWtCode);

            //Кнопка "Продолжить"
            Button btn = new Button(this.getActivity().getApplicationContext());
            btn.setText(getString(R.string.secure_id_set_continue));
            // Captured for the click listener below.
            final Fragment step2Fragment = _fragment;
            root.addView(btn);
            btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Continue pushes a fresh scanner for the same card on top of this step. The
                    // earlier scanner and this step stay on the back stack below it.
                    Bundle args = new Bundle();
                    final Fragment addSecureFragment = step2Fragment.getActivity().getSupportFragmentManager().getFragmentFactory().instantiate(
                            step2Fragment.getActivity().getClassLoader(),
                            VirtualCardAddSecureFragment.class.getName());
                    args.putString("vc_uuid", _vcUUID);
                    addSecureFragment.setArguments(args);
                    addSecureFragment.setTargetFragment(step2Fragment, 0);
                    step2Fragment.getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, addSecureFragment)
                            .addToBackStack(null)
                            .commit();
                }
            });

            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }
            });
            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Only inflates the step's XML and reads its two arguments.
            setPreferencesFromResource(R.xml.vc_add_secure_preferences_step2, rootKey);

            PreferenceScreen preferenceScreen = getPreferenceScreen();

            Bundle args = getArguments();
            // Read here because PreferenceFragmentCompat runs this from onCreate, before
            // onCreateView places the code in the field.
            _vcUUID = args.getString("vc_uuid");
            _wtCode = args.getString("wt_code");
        }
    }

    //Фрагмент с добавлением защищенного идентификатора
    public static class VirtualCardAddSecureFragment extends PreferenceFragmentCompat implements PermissionResultListener {

        /**
         * Passed to requestPermissions and matched in onPermissionResult, so results of other
         * requests are ignored.
         */
        private static final int REQUEST_CAMERA_PERMISSION = 201;
        /**
         * Built by initialiseDetectorsAndSources and set back to null in onPause, which makes the
         * next build run again.
         */
        private BarcodeDetector _barcodeDetector;
        /**
         * Feeds preview frames to the detector. It is started on surface creation, by startCamera,
         * and after a permission grant.
         */
        private CameraSource _cameraSource;
        SurfaceView _surfaceView;
        TextView _txtBarcodeValue;
        String _vcUUID = "";
        PreferenceFragmentCompat _fragment = this;
        /**
         * Root view, kept so views can be added to it and returned.
         */
        LinearLayout _view;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            _view = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
            // The title here shows while the scanner is on screen.
            this.getActivity().setTitle(getString(R.string.add_secure_id_scan_qr));

            //Текст
            TextView tv = new TextView(this.getContext());
            tv.setText(getString(R.string.scan_qr_in_wiegandtool));
            _view.addView(tv);

            //Теkст для вывода отладочной информации
            _txtBarcodeValue = new TextView(this.getContext());
            _view.addView(_txtBarcodeValue);

            //Превью с камеры
            _surfaceView = new SurfaceView(this.getContext());
            // The camera preview is drawn on this surface. Its holder callback is added in
            // initialiseDetectorsAndSources.
            _view.addView(_surfaceView);

            //Кнопка "Удалить"
            Button buttonDelete = new Button(this.getActivity().getApplicationContext());
            buttonDelete.setText(getString(R.string.delete));
            _view.addView(buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                }
            });

            // Focus lets the root receive key events. Its listener passes them on, so Back still
            // pops the stack.
            _view.setFocusableInTouchMode(true);
            _view.requestFocus();
            _view.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }
            });
            return _view;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflates the scanner's XML. onCreateView then adds the text, preview and button
            // under it.
            setPreferencesFromResource(R.xml.vc_add_secure_preferences, rootKey);

            Bundle args = getArguments();
            // The card UUID used by both QR flows below.
            _vcUUID = args.getString("vc_uuid");
        }

        @Override
        public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
            // Acts only on this fragment's request code, when CAMERA is the first permission and
            // it was granted. The camera is started directly because the surface may already
            // exist, and then surfaceCreated will not fire again.
            switch (requestCode) {
                case REQUEST_CAMERA_PERMISSION:
                    if (permissions.length > 0 && grantResults.length > 0
                            && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        initialiseDetectorsAndSources();
                        startCamera();
                    }
            }
        }

        private void initialiseDetectorsAndSources() {
            // Runs once per fragment instance and again after onPause released the camera source;
            // other calls keep the existing detector and camera source.
            if (_barcodeDetector != null) return;

            // The detector looks only for QR codes.
            _barcodeDetector = new BarcodeDetector.Builder(_fragment.getContext())
                    .setBarcodeFormats(Barcode.QR_CODE)
                    .build();

            // The camera source is built around the detector with a requested 1920×1080 preview
            // and autofocus. The preview size is a request the camera may not match exactly.
            _cameraSource = new CameraSource.Builder(_fragment.getContext(), _barcodeDetector)
                    .setRequestedPreviewSize(1920, 1080)
                    .setAutoFocusEnabled(true)
                    .build();

            // When the surface appears, the camera starts if permission is held. Otherwise this
            // fragment registers as the activity's permission listener and asks for CAMERA. An
            // IOException from start is only printed.
            _surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    try {

                        if (ActivityCompat.checkSelfPermission(_fragment.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            _cameraSource.start(_surfaceView.getHolder());
                        } else {
                            ((SettingsActivity)_fragment.getActivity()).setPermissionResultListener((VirtualCardAddSecureFragment)_fragment);
                            ActivityCompat.requestPermissions(_fragment.getActivity(), new
                                    String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    // Stops the preview when the surface goes away. The source itself is released
                    // in onPause.
                    _cameraSource.stop();
                }
            });

            _barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
                // Volatile because receiveDetections runs on the detector's thread, while the
                // posted Runnable that clears the flag runs on the main thread.
                volatile boolean _parsingQR = false;

                @Override
                public void release() {
                }

                @Override
                public void receiveDetections(Detector.Detections<Barcode> detections) {

                    // The array is captured by the Runnable and read later on the main thread.
                    final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                    // Frames with no barcode are ignored. While the flag is set, later detections
                    // post nothing, so only one code is processed at a time.
                    if (barcodes.size() != 0 && !_parsingQR) {
                        _parsingQR = true;
                        // Dialogs and fragment transactions need the main thread, so the handling
                        // is posted to the main looper.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                // The camera is stopped before parsing so that no more frames
                                // arrive while a dialog or navigation is pending. The dialog "OK"
                                // handlers start it again, and so does a code that is dropped.
                                if (_cameraSource != null) {
                                    _cameraSource.stop();
                                }

                                // Only the first detected barcode's display value is decoded.
                                String s = barcodes.valueAt(0).displayValue;
                                // A value that cannot be decoded gives null. The code is then
                                // dropped: scanning restarts and the flag is cleared.
                                byte[] qr = UemQR.decode(s);

                                if (qr == null) {
                                    startCamera();
                                    _parsingQR = false;
                                    return;
                                }

                                // Decoded data shorter than four bytes is dropped the same way.
                                if (qr.length < 4) {
                                    startCamera();
                                    _parsingQR = false;
                                    return;
                                }

                                // When the check fails, a non-cancelable dialog is shown and only
                                // its OK restarts the camera. The flag is cleared at once, but no
                                // frames arrive while the camera is stopped.
                                if (!UemQR.check(qr)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(_fragment.getContext());
                                    String message = getString(R.string.incorrect_qr);
                                    builder.setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    startCamera();
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                    _parsingQR = false;
                                    return;
                                }

                                // A step-one code is turned into the tool string for this card.
                                // Step 2 opens with it, and the camera stays stopped as the
                                // fragment leaves.
                                if (UemQR.isSetSecureUIDStep1(qr)) {
                                    String wtCode = "";
                                    try {
                                        // If formatting throws, wtCode stays empty and step 2
                                        // shows an empty field.
                                        wtCode = SettingsActivity._uemWorkspace.getQR().formatToolCode(_vcUUID, qr);
                                    } catch (UemException ex) { //Ошибка проверки QR выведена выше
                                    }
                                    Bundle args = new Bundle();
                                    final Fragment addSecureFragment = _fragment.getActivity().getSupportFragmentManager().getFragmentFactory().instantiate(
                                            _fragment.getActivity().getClassLoader(),
                                            VirtualCardAddSecureStep2Fragment.class.getName());
                                    args.putString("vc_uuid", _vcUUID);
                                    args.putString("wt_code", wtCode);
                                    addSecureFragment.setArguments(args);
                                    addSecureFragment.setTargetFragment(_fragment, 0);
                                    _fragment.getActivity().getSupportFragmentManager().beginTransaction()
                                            .replace(R.id.settings, addSecureFragment)
                                            .addToBackStack(null)
                                            .commit();
                                    _parsingQR = false;
                                    return;
                                }

                                // An update code writes the secure identifier for this card. On
                                // success a dialog leads back to the card editor.
                                if (UemQR.isUpdateSecureUID(qr)) {
                                    try {
                                        SettingsActivity._uemWorkspace.getQR().updateSecureUID(_vcUUID, qr);
                                    } catch (UemException ex) {
                                        // Only ERROR_QR_CHECK_FAILED gets its own dialog. Any
                                        // other UemException shows no success message: the code is
                                        // dropped and the camera runs on.
                                        if (ex.getMessage().equals(UemException.ERROR_QR_CHECK_FAILED)) {
                                            //Выводим окно с текстом о неверном QR
                                            AlertDialog.Builder builder = new AlertDialog.Builder(_fragment.getContext());
                                            // Shown only for a failed check. Its OK restarts the
                                            // camera, and the flag is cleared right away.
                                            String message = getString(R.string.qr_check_failed);
                                            builder.setMessage(message)
                                                    .setCancelable(false)
                                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            startCamera();
                                                        }
                                                    });
                                            AlertDialog alert = builder.create();
                                            alert.show();
                                            _parsingQR = false;
                                            return;
                                        }
                                        // Any other UemException restarts scanning with no
                                        // message.
                                        startCamera();
                                        _parsingQR = false;
                                        return;
                                    }
                                    // On success the camera is not restarted; the non-cancelable
                                    // dialog's OK navigates away.
                                    AlertDialog.Builder builder = new AlertDialog.Builder(_fragment.getContext());
                                    String message = getString(R.string.secure_id_set_successfully);
                                    builder.setMessage(message)
                                            .setCancelable(false)
                                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    //Возвращаемся к фрагменту с расширенной информацией
                                                    FragmentManager.BackStackEntry entry = _fragment.getActivity().getSupportFragmentManager().getBackStackEntryAt(2);
                                                    // Pops the entry at index 2 and everything above it.
                                                    // Example: card list at 0, card editor at 1 and
                                                    // scanner at 2 leaves the card editor on screen. The
                                                    // same holds after going through step 2, which adds
                                                    // entries above index 2.
                                                    _fragment.getActivity().getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                }
                                            });
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                }

                                // Reached after the success dialog is shown, and for decoded codes
                                // that are neither step-one nor update codes.
                                _parsingQR = false;
                            }
                        });
                    }
                }
            });
        }

        // Запуск камеры, если есть разрешение
        private void startCamera() {
            // Needs _cameraSource to be built already, so it is only called after
            // initialiseDetectorsAndSources. Permission is checked against the activity's static
            // instance, and without it the method returns silently.
            try {
                if (ActivityCompat.checkSelfPermission(SettingsActivity._instance, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The preview goes to the existing surface. An IOException is printed and scanning
                // does not start.
                _cameraSource.start(_surfaceView.getHolder());
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }

        //Если пользователь свернул активность, освобождаем камеру

        @Override
        public void onPause() {
            super.onPause();
            // The camera is released whenever the fragment pauses, for example when the app goes
            // to the background or another fragment replaces this one. Any exception from release
            // is dropped, so onPause always completes.
            if (_cameraSource != null) {
                try {
                    _cameraSource.release();
                } catch (Exception ex) {
                }
                _barcodeDetector = null; // released with the source; onResume builds both again
            }
        }

        //При восстановлении активности инициализируем камеру или запрашиваем разрешение
        @Override
        public void onResume() {
            super.onResume();
            // Checked on every resume. With permission, the detector and source are built (skipped
            // if they already exist) and the surface callback starts the preview. Without it, the
            // fragment registers for the result and asks for CAMERA.
            if (ActivityCompat.checkSelfPermission(_fragment.getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                initialiseDetectorsAndSources();
            } else {
                ((SettingsActivity)_fragment.getActivity()).setPermissionResultListener((VirtualCardAddSecureFragment)_fragment);
                ActivityCompat.requestPermissions(_fragment.getActivity(), new
                        String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);

            }
        }
    }

    //Фрагмент с редактированием информации о карте
    public static class VirtualCardEditFragment extends PreferenceFragmentCompat {

        /**
         * From "vc_uuid". It is used by the buttons in onCreateView and is read before them in
         * onCreatePreferences.
         */
        String _vcUUID = "";
        /**
         * Self-reference for anonymous listeners that need the fragment and its activity.
         */
        PreferenceFragmentCompat _prefFragment = this;
        EditTextPreference _vcUUIDpref = null;
        EditTextPreference _vcNamePref = null;
        EditTextPreference _vcOpenUIDPref = null;
        SwitchPreference _vcBleAuto = null;
        Preference _vcBleRssiPref = null;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Cast so the two buttons can be added under the preferences.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);
            this.getActivity().setTitle(getString(R.string.virtual_card));

            //Кнопка "Добавить защищенный идентификатор"
            Button btnAddSecureID = new Button(this.getActivity().getApplicationContext());
            // Opens the QR scanner for this card, pushed above the editor on the back stack.
            btnAddSecureID.setText(getString(R.string.add_secure_id));
            root.addView(btnAddSecureID);
            btnAddSecureID.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    // The scanner gets the card UUID as "vc_uuid", and this editor as its target.
                    final Fragment secureIDEditFragment = _prefFragment.getActivity().getSupportFragmentManager().getFragmentFactory().instantiate(
                            _prefFragment.getActivity().getClassLoader(),
                            VirtualCardAddSecureFragment.class.getName());
                    args.putString("vc_uuid", _vcUUID);
                    secureIDEditFragment.setArguments(args);
                    secureIDEditFragment.setTargetFragment(_prefFragment, 0);
                    _prefFragment.getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.settings, secureIDEditFragment)
                            .addToBackStack(null)
                            .commit();
                }
            });

            //Кнопка "Удалить карту"
            Button buttonDelete = new Button(this.getActivity().getApplicationContext());
            // The delete button confirms through a dialog before removing anything.
            buttonDelete.setText(getString(R.string.delete));
            root.addView(buttonDelete);
            buttonDelete.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    dialog.setMessage(getString(R.string.delete_card));
                    dialog.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The card's name is removed from SplashActivity's name list
                                    // before the card is deleted, since the name is read from the
                                    // card itself.
                                    UemVirtualCard virtualCard = SettingsActivity._uemWorkspace.getVirtualCards().findByUUID(_vcUUID);
                                    //Обновляем общий список карт
                                    SplashActivity._instance._cardNames.remove(virtualCard.loadName());
                                    SplashActivity._instance._cardNamesAdapter.notifyDataSetChanged();
                                    //Удаляем все пары и связи с этой картой
                                    SettingsActivity._uemWorkspace.getReaderPairs().deletePairsWithCard(virtualCard);
                                    SettingsActivity._uemWorkspace.getInfrastructureLinks().deleteLinksWithCard(virtualCard);
                                    // Pairs and links with this card are removed first, then the
                                    // card.
                                    SettingsActivity._uemWorkspace.getVirtualCards().deleteVirtualCard(virtualCard);
                                    //Если удалили текущую карту, то текущей становится первая из оставшихся
                                    if (SettingsActivity._uemWorkspace.getSettings().loadCurrentCardUUID().equals(_vcUUID)) {
                                        // When the deleted card was current, the first remaining
                                        // card becomes current, or DEFAULT_CARD_UUID when none is
                                        // left. Example: deleting the current card with two others
                                        // left makes the one at index 0 current.
                                        if (SettingsActivity._uemWorkspace.getVirtualCards().getCount() > 0) {
                                            SettingsActivity._uemWorkspace.getSettings().saveCurrentCardUUID(
                                                    SettingsActivity._uemWorkspace.getVirtualCards().getByIndex(0).getUUID());
                                        } else {
                                            SettingsActivity._uemWorkspace.getSettings().saveCurrentCardUUID(
                                                    UemSettings.DEFAULT_CARD_UUID);
                                        }
                                        // The spinner on SplashActivity is moved to position 0
                                        // only if names remain.
                                        if (!SplashActivity._instance._cardNames.isEmpty()) {
                                            SplashActivity._instance._spinnerCards.setSelection(0);
                                        }
                                    }
                                    // Returns to the card list, which rebuilds without the deleted
                                    // card.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                            });
                    dialog.setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    dialog.show();
                }
            });

            // Focus on the root lets it get key events. Its listener lets them all through, so
            // Back pops normally.
            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }

            });
            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflates the card editor screen. The preferences below are then bound to the card
            // named by "vc_uuid".
            setPreferencesFromResource(R.xml.vc_edit_preferences, rootKey);

            PreferenceScreen preferenceScreen = getPreferenceScreen();

            //UUID карты
            Bundle args = getArguments();
            _vcUUIDpref = preferenceScreen.findPreference("vc_uuid");
            // Rejecting every change keeps the UUID field read-only.
            _vcUUIDpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return false;
                }
            });
            // VirtualCardsFragment always supplies "vc_uuid"; the field is filled only when it is
            // present.
            _vcUUID = args.getString("vc_uuid");
            if (_vcUUID != null) {
                _vcUUIDpref.setText(_vcUUID);
                _vcUUIDpref.setSummary(_vcUUID);
            }

            //Имя карты
            UemVirtualCard virtualCard = SettingsActivity._uemWorkspace.getVirtualCards().findByUUID(_vcUUID);
            _vcNamePref = preferenceScreen.findPreference("vc_name");
            // The name field is rekeyed to the card's name property, so the string the library
            // persists lands there.
            _vcNamePref.setKey(virtualCard.getPropertyKey(UemVirtualCards.SUBKEY_PROP_NAME));
            _vcNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // The summary and SplashActivity's name list are updated at the index
                    // getIndexByUUID gives. This needs _cardNames to hold the names in the same
                    // order as the workspace's card list.
                    String newValue = (String) newValueObject;
                    preference.setSummary(newValue);
                    //Обновляем общий список карт
                    SplashActivity._instance._cardNames.set(SettingsActivity._uemWorkspace.getVirtualCards().getIndexByUUID(_vcUUID), newValue);
                    SplashActivity._instance._cardNamesAdapter.notifyDataSetChanged();
                    return true;
                }
            });
            // Filled only when a name is stored.
            String name = virtualCard.loadName();
            if (name != null) {
                _vcNamePref.setText(name);
                _vcNamePref.setSummary(name);
            }

            //Открытый идентификатор
            _vcOpenUIDPref = preferenceScreen.findPreference("vc_open_uid");
            // Rejecting every change keeps the open identifier read-only.
            _vcOpenUIDPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return false;
                }
            });
            String openUID;
            // Recomputed each time the editor opens, from the card UUID and the current
            // installation UUID, and shown as a hex string. This fragment does not store it.
            openUID = UemHelper.byteArrayToHexString(UemVirtualCard.getUID10(_vcUUID, SettingsActivity._uemWorkspace.getCurrentInstallationUUID()));
            _vcOpenUIDPref.setText(openUID);
            _vcOpenUIDPref.setSummary(openUID);

            //Флаг автоматического включения
            _vcBleAuto = findPreference("vc_auto");
            // Persisted under the card's auto property key. Its initial state comes from
            // loadAutoActivate.
            _vcBleAuto.setKey(virtualCard.getPropertyKey(UemVirtualCards.SUBKEY_PROP_AUTO));
            _vcBleAuto.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    return true;
                }
            });
            boolean autoactivate = virtualCard.loadAutoActivate();
            _vcBleAuto.setChecked(autoactivate);

            //Уровень RSSI для автоматического включения
            _vcBleRssiPref = findPreference("vc_rssi");
            // No default is set before rekeying. The value persists under the card's RSSI key.
            _vcBleRssiPref.setKey(virtualCard.getPropertyKey(UemVirtualCards.SUBKEY_PROP_RSSI));
            _vcBleRssiPref.setPersistent(true);
            _vcBleRssiPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValueObject) {
                    // As in the other editors, zero shows as "-1" and other values as their
                    // negatives. The stored value is unchanged by this mapping.
                    int newValue = (Integer) newValueObject;
                    if (newValue == 0) newValue = 1;
                    preference.setSummary(_prefFragment.getString(R.string.settings_vc_rssi).replace("$1", "-" + newValue));
                    return true;
                }
            });
            // The initial summary uses loadRSSI as it is returned.
            int rssi = virtualCard.loadRSSI();
            _vcBleRssiPref.setSummary(_prefFragment.getString(R.string.settings_vc_rssi).replace("$1", "" + rssi));
        }

    }

    //Фрагмент со списком карт
    public static class VirtualCardsFragment extends PreferenceFragmentCompat {

        public final Fragment _fragment = this;

        //Список виртуальных карт
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Cast so the add button can be appended.
            LinearLayout root = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

            this.getActivity().setTitle(getString(R.string.vc_list_header));

            //Создание FAB "Добавить карту"
            FloatingActionButton btnAdd = new FloatingActionButton(this.getActivity());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.setMargins(30, 30, 30, 30);
            btnAdd.setLayoutParams(layoutParams);
            btnAdd.setImageDrawable(ContextCompat.getDrawable(this.getContext(), R.drawable.ic_add_black_24dp));
            root.addView(btnAdd);
            btnAdd.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The dialog is prefilled with a default card name, selected so typing
                    // replaces it.
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    final EditText editText = new EditText(getActivity());
                    editText.setText(getString(R.string.edit_card_default_name));
                    editText.setSelectAllOnFocus(true);
                    editText.requestFocus();
                    dialog.setTitle(getString(R.string.edit_card));
                    dialog.setView(editText);
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String name = editText.getText().toString();
                            // An empty name adds nothing.
                            if (name.isEmpty()) return;
                            // Names must be unique. An existing name only shows a toast, and the
                            // dialog still closes.
                            final UemVirtualCard card = SettingsActivity._uemWorkspace.getVirtualCards().findByName(name);
                            if (card != null) {
                                Toast.makeText(getActivity(), getString(R.string.card_name_exists), Toast.LENGTH_LONG).show();
                                return;
                            }
                            //Добавляем карту в общий список
                            SplashActivity._instance._cardNamesAdapter.add(name);
                            // The name was just appended to SplashActivity's adapter. The spinner
                            // selects the last position, which is the new card: with three names
                            // before, the count is 4 and position 3 is selected.
                            SplashActivity._instance._cardNamesAdapter.notifyDataSetChanged();
                            SplashActivity._instance._spinnerCards.
                                    setSelection(SplashActivity._instance._cardNamesAdapter.getCount() - 1);
                            //Создаем карту
                            UemVirtualCard newCard = SettingsActivity._uemWorkspace.getVirtualCards().createVirtualCard();
                            // The card is created, named and saved, and saveList stores the card
                            // list. The card is then made current.
                            newCard.setName(name);
                            newCard.saveName();
                            SettingsActivity._uemWorkspace.getVirtualCards().saveList();
                            //Новая карта становится текущей
                            SettingsActivity._uemWorkspace.getSettings().saveCurrentCardUUID(newCard.getUUID());
                            //Обновляем фрагмент-список
                            getActivity().getSupportFragmentManager().beginTransaction().detach(_fragment).
                                    commit();
                            // Detach then attach recreates the view, so the list rebuilds and
                            // shows the new card.
                            getActivity().getSupportFragmentManager().beginTransaction().
                                    attach(_fragment).commit();
                        }
                    });
                    dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialogToShow = dialog.show();
                    dialogToShow.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            });

            root.setFocusableInTouchMode(true);
            root.requestFocus();
            root.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    //При нажатии на кнопку "Назад"
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return false;
                    }
                    return false;
                }
            });

            //Создание списка виртуальных карт
            PreferenceScreen preferenceScreen = getPreferenceScreen();

            // Clears the previous rows, because this runs on every return from the back stack.
            preferenceScreen.removeAll();

            // Reloaded so names changed in VirtualCardEditFragment appear.
            SettingsActivity._uemWorkspace.getVirtualCards().reloadList();
            for (int i = 0; i < SettingsActivity._uemWorkspace.getVirtualCards().getCount(); i++) {
                Preference pref = new Preference(preferenceScreen.getContext());

                // Each row shows the card's name, with its UUID as the summary.
                UemVirtualCard card = SettingsActivity._uemWorkspace.getVirtualCards().getByIndex(i);

                final String vcUUID = card.getUUID();

                String name = card.loadName();

                pref.setTitle(name);
                pref.setSummary(vcUUID);
                pref.setIcon(R.drawable.ic_cast_black_24dp);

                // Final copy of this fragment for the click listener.
                final Fragment propFragment = this;

                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        Bundle args = new Bundle();
                        final Fragment fragment = propFragment.getActivity().getSupportFragmentManager().getFragmentFactory().instantiate(
                                propFragment.getActivity().getClassLoader(),
                                VirtualCardEditFragment.class.getName());
                        args.putString("vc_uuid", vcUUID);
                        fragment.setArguments(args);
                        fragment.setTargetFragment(propFragment, 0);
                        // The editor is tagged "vcEdit", so it can be found by that tag in the
                        // fragment manager. It is pushed on the back stack like the other editors.
                        propFragment.getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.settings, fragment, "vcEdit")
                                .addToBackStack(null)
                                .commit();
                        return true;
                    }
                });
                preferenceScreen.addPreference(pref);
            }

            return root;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Inflated in onCreate; onCreateView clears it and adds one row per card.
            setPreferencesFromResource(R.xml.vc_list_preferences, rootKey);
        }
    }


    //Фрагмент с сообщениями
    public static class MessagesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Only inflates its XML; its preferences persist under their XML keys.
            setPreferencesFromResource(R.xml.messages_preferences, rootKey);
        }
    }

}
