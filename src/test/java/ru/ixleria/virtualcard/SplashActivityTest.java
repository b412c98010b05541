/*
 * Checks the start screen. The first launch creates one default card and shows it in the card
 * spinner, and the settings button starts SettingsActivity. Later launches must neither add a card
 * nor lose the chosen one. It also checks how Bluetooth permission answers gate the BLE scan, and
 * how ResourceClass turns some sizes into pixels at xhdpi.
 */
package ru.ixleria.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import ru.ixleria.virtualcard.stubs.Phone;
import ru.ixleria.virtualcardlib.UemSettings;
import ru.ixleria.virtualcardlib.UemVirtualCard;

/* JOBS.md 1, 2 and 16: the start screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Phone phone = new Phone();

    @Test
    public void firstRunCreatesTheDefaultCardAndShowsTheStartScreen() {
        ActivityController<SplashActivity> splash = phone.launch();
        SplashActivity screen = splash.get();
        assertEquals(1, (int) SplashActivity._uemWorkspace.getVirtualCards().getCount());
        assertEquals(screen.getString(R.string.default_card), ((TextView) ((Spinner) screen.findViewById(R.id.spinner_card)).getSelectedView()).getText());
        assertNotNull(screen.findViewById(R.id.readers_list));
        assertNotNull(screen.findViewById(R.id.check_send_openid_once));
        assertEquals(screen.getString(R.string.activate), ((TextView) screen.findViewById(R.id.button_activate)).getText());

        screen.onBtnSettings(null);
        // Robolectric records the started intent instead of showing the activity, so only its
        // target class is checked.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        splash.pause().stop().destroy();
        phone.launch();
        assertEquals(1, (int) SplashActivity._uemWorkspace.getVirtualCards().getCount()); // created once
    }

    @Test
    public void chosenCardIsSavedAndSelectedAgainOnTheNextStart() {
        // The first launch sets up the workspace with the default card. Office is then added
        // straight through the workspace, so the next launch lists it at position 1.
        phone.launch().pause().stop().destroy();
        UemVirtualCard office = SplashActivity._uemWorkspace.getVirtualCards().createVirtualCard();
        office.setName("Office");
        office.saveName();
        ActivityController<SplashActivity> splash = phone.launch();
        Spinner spinner = splash.get().findViewById(R.id.spinner_card);
        spinner.setSelection(1);
        // idle runs the posted selection callback that saves the choice.
        phone.idle();
        assertEquals(office.getUUID(), SplashActivity._uemWorkspace.getSettings().loadCurrentCardUUID());

        splash.pause().stop().destroy();
        Spinner again = phone.launch().get().findViewById(R.id.spinner_card);
        assertEquals(1, again.getSelectedItemPosition());
        assertEquals("Office", ((TextView) again.getSelectedView()).getText());
    }

    @Test
    public void refusedBluetoothPermissionIsNotAskedAgainAndGrantedOnesStartOneScan() {
        // Bluetooth is switched on before launch, so the start screen asks for its permissions.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean(UemSettings.getPropertyKey(UemSettings.SUBKEY_USE_BLUETOOTH), true).commit();
        shadowOf(phone.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        SplashActivity screen = phone.launch().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        int granted = PackageManager.PERMISSION_GRANTED;
        // Reporting the third of the four permissions as denied must not trigger a new request, so
        // the last request is still the same object.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{granted, granted, PackageManager.PERMISSION_DENIED, granted});
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());

        shadowOf(phone.app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Once all four are granted and idle has run, exactly one scan callback is registered.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{granted, granted, granted, granted});
        phone.idle();
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().size());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void listedDpValuesBecomePixelsOthersStay() {
        // At xhdpi the density is 2, so the listed 135 and 10 dp double to 270 and 20 px. 12 is
        // not listed and comes back unchanged.
        ResourceClass resources = new ResourceClass(phone.app);
        assertEquals(270, resources.Size(135));
        assertEquals(20, resources.Size(10)); // converted once, not again as 20
        assertEquals(12, resources.Size(12));
    }
}
