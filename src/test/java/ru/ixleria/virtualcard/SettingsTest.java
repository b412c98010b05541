/*
 * Works the settings screens through Screens as a user would. After each step it checks the stored
 * preferences, the workspace lists and the lists SplashActivity keeps for its own screen. The
 * tests expect a first run with only the default card: adding Office is expected to give a count
 * of two. Adding covers empty and duplicate names, editing goes through Screens.change so change
 * listeners run, and deleting checks that pairs and links go with their card, reader or
 * infrastructure. Some records are created straight through the workspace so that a delete or a
 * choice has something to act on.
 */
package ru.ixleria.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.ixleria.virtualcard.stubs.Phone;
import ru.ixleria.virtualcardlib.UemHelper;
import ru.ixleria.virtualcardlib.UemInfrastructureLink;
import ru.ixleria.virtualcardlib.UemReaderPair;
import ru.ixleria.virtualcardlib.UemSettings;
import ru.ixleria.virtualcardlib.UemVirtualCard;
import ru.ixleria.virtualcardlib.UemWorkspace;

/* JOBS.md 4, 5 and 7-11: the settings screens as a user works them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private final Phone phone = new Phone();
    private final Screens screens = new Screens(phone);
    /**
     * This field is declared after screens, so the app is launched before the static workspace is
     * read.
     */
    private final UemWorkspace workspace = SplashActivity._uemWorkspace;

    /**
     * Reads the stored switch value directly, giving false when the key was never written.
     */
    private boolean stored(String subkey) {
        return PreferenceManager.getDefaultSharedPreferences(phone.app).getBoolean(UemSettings.getPropertyKey(subkey), false);
    }

    private String string(int id) {
        return phone.app.getString(id);
    }

    @Test
    public void switchesAreStoredAndBluetoothStartsAndStopsTheService() {
        PreferenceFragmentCompat header = screens.openSettings();
        Preference nfc = header.findPreference(UemSettings.getPropertyKey(UemSettings.SUBKEY_USE_NFC));
        // The first tap stores NFC as on, even though the app then shows the nfc_requrired dialog.
        nfc.performClick();
        assertTrue(stored(UemSettings.SUBKEY_USE_NFC));
        assertEquals(string(R.string.nfc_requrired), Screens.dialogMessage());
        // This second tap turns NFC off again. Then, with host card emulation removed from the
        // device, the third tap turns it on and meets hce_not_supported.
        nfc.performClick();
        shadowOf(phone.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, false);
        nfc.performClick();
        assertEquals(string(R.string.hce_not_supported), Screens.dialogMessage());

        // With the adapter off, the Bluetooth switch still stores true and starts and binds the
        // service, besides showing ble_requrired. idle runs the posted work before the fields are
        // checked.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        header.findPreference(UemSettings.getPropertyKey(UemSettings.SUBKEY_USE_BLUETOOTH)).performClick();
        phone.idle();
        assertEquals(string(R.string.ble_requrired), Screens.dialogMessage());
        assertTrue(stored(UemSettings.SUBKEY_USE_BLUETOOTH));
        assertNotNull(screens.splash.get()._uemBLEservice); // started and bound
        header.findPreference(UemSettings.getPropertyKey(UemSettings.SUBKEY_USE_BLUETOOTH)).performClick();
        phone.idle();
        assertNull(screens.splash.get()._uemBLEservice);
        assertNull(screens.splash.get()._uemBleServiceIntent); // stopped

        // One tap each turns both switches on, so both start off.
        header.findPreference(UemSettings.getPropertyKey(UemSettings.SUBKEY_AUTOSELECTION)).performClick();
        header.findPreference(UemSettings.getPropertyKey(UemSettings.SUBKEY_AUTOACTIVATION)).performClick();
        assertTrue(workspace.getSettings().loadAutoselection() && workspace.getSettings().loadAutoactivation());
    }

    @Test
    public void cardsAreAddedByUniqueNonEmptyName() {
        screens.openSettings();
        screens.tap(string(R.string.vc_list_header));
        screens.tapAdd();
        // Both an empty name and the default card's own name are refused. The count after adding
        // Office is 2, which is the default card plus Office only.
        screens.answer("");
        screens.tapAdd();
        screens.answer(string(R.string.default_card));
        // A duplicate name is reported by a toast rather than a dialog.
        assertEquals(string(R.string.card_name_exists), ShadowToast.getTextOfLatestToast());
        screens.tapAdd();
        screens.answer("Office");
        assertEquals(2, (int) workspace.getVirtualCards().getCount());
        assertEquals("Office", screens.splash.get()._cardNames.get(1));
        // A newly added card also becomes the current card.
        assertEquals("Office", workspace.getVirtualCards().findByUUID(workspace.getSettings().loadCurrentCardUUID()).loadName());
        assertNotNull(Screens.find(screens.fragment().getPreferenceScreen(), "Office"));
    }

    @Test
    public void cardEditShowsItsOpenIdAndSavesNameAutoAndRssi() {
        screens.openSettings();
        screens.tap(string(R.string.vc_list_header));
        PreferenceFragmentCompat edit = screens.tap(string(R.string.default_card));
        UemVirtualCard card = workspace.getVirtualCards().getByIndex(0);
        // The open ID is the hex of UID10: 10 bytes give 20 characters.
        String openId = UemHelper.byteArrayToHexString(UemVirtualCard.getUID10(card.getUUID(), workspace.getCurrentInstallationUUID()));
        assertEquals(20, openId.length());
        assertEquals(openId, edit.findPreference("vc_open_uid").getSummary());

        Screens.change(edit.findPreference(card.getPropertyKey("Name")), "Home");
        assertEquals("Home", card.loadName());
        assertEquals("Home", screens.splash.get()._cardNames.get(0));
        // One tap turns Auto off, so a card starts with auto-activation on.
        edit.findPreference(card.getPropertyKey("Auto")).performClick();
        assertFalse(card.loadAutoActivate());
        Preference rssi = edit.findPreference(card.getPropertyKey("RSSI"));
        // The seek bar holds a positive 70, while the card stores -70 and the summary shows it in
        // dBm.
        Screens.change(rssi, 70);
        assertEquals(-70, card.loadRSSI());
        assertEquals("Activate from -70 dBm", rssi.getSummary());

        // the same open ID after a restart
        screens.settings.pause().stop().destroy();
        // A new Phone and Screens relaunch the app. The open ID is recomputed from the card and
        // installation UUIDs, so it must match the one taken before the restart.
        Screens again = new Screens(new Phone());
        again.openSettings();
        again.tap(string(R.string.vc_list_header));
        assertEquals(openId, again.tap("Home").findPreference("vc_open_uid").getSummary());
    }

    @Test
    public void deletingACardRemovesItsPairsAndLinksAndMovesTheCurrentCard() {
        screens.openSettings();
        screens.tap(string(R.string.vc_list_header));
        screens.tapAdd();
        screens.answer("Office");
        // The pair and the link are attached to Office straight through the workspace, so the test
        // can check that deleting the card removes them.
        UemVirtualCard office = workspace.getVirtualCards().findByName("Office");
        UemReaderPair pair = workspace.getReaderPairs().createPair();
        pair.setVCuuid(office.getUUID());
        pair.saveVCuuid();
        UemInfrastructureLink link = workspace.getInfrastructureLinks().createLink();
        link.setVCuuid(office.getUUID());
        link.saveVCuuid();

        screens.tap("Office");
        screens.tapButton(string(R.string.delete));
        assertEquals(string(R.string.delete_card), Screens.dialogMessage());
        // Delete asks for confirmation first, and answering the dialog confirms it.
        screens.answer(null);
        assertEquals(1, (int) workspace.getVirtualCards().getCount());
        // The lists are reloaded so the counts come from storage after the delete.
        workspace.getReaderPairs().reloadList();
        workspace.getInfrastructureLinks().reloadList();
        assertEquals(0, (int) workspace.getReaderPairs().getCount());
        assertEquals(0, (int) workspace.getInfrastructureLinks().getCount());
        // With Office gone, the current card moves to the remaining default card.
        assertEquals(workspace.getVirtualCards().getByIndex(0).getUUID(), workspace.getSettings().loadCurrentCardUUID());
        assertFalse(screens.splash.get()._cardNames.contains("Office"));
        // The deleted card's Name key now reads back only the default.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(phone.app).getString(office.getPropertyKey("Name"), ""));
    }

    @Test
    public void readersAreAddedEditedAndDeletedWithTheirPairs() {
        screens.openSettings();
        screens.tap(string(R.string.readers_list_header));
        screens.tapAdd();
        // An empty name adds nothing, since the count is 1 once Gate is added.
        screens.answer("");
        screens.tapAdd();
        screens.answer("Gate");
        assertEquals(1, (int) workspace.getReaders().getCount());
        assertTrue(screens.splash.get()._readerTitles.contains("Gate"));

        PreferenceFragmentCompat edit = screens.tap("Gate");
        String uuid = workspace.getReaders().getAt(0).getUUID();
        // The title combines both edits: the name, then the search code in parentheses.
        Screens.change(edit.findPreference(workspace.getReaders().getAt(0).getPropertyKey("SearchCode")), "0A0B0C0D");
        Screens.change(edit.findPreference(workspace.getReaders().getAt(0).getPropertyKey("Name")), "Main gate");
        assertEquals("Main gate (0A0B0C0D)", workspace.getReaders().findByUUID(uuid).loadTitle());

        // A pair tied to this reader is made directly, and it must vanish together with the
        // reader.
        UemReaderPair pair = workspace.getReaderPairs().createPair();
        pair.setReaderUUID(uuid);
        pair.saveReaderUUID();
        screens.tapButton(string(R.string.delete));
        screens.answer(null);
        workspace.getReaders().reloadList();
        workspace.getReaderPairs().reloadList();
        assertEquals(0, (int) workspace.getReaders().getCount());
        assertEquals(0, (int) workspace.getReaderPairs().getCount());
        assertFalse(screens.splash.get()._readerTitles.contains("Main gate (0A0B0C0D)"));
    }

    @Test
    public void infrastructuresAreAddedOnceEditedAndDeletedWithTheirLinks() {
        screens.openSettings();
        screens.tap(string(R.string.inf_list_header));
        screens.tapAdd();
        screens.answer("");
        screens.tapAdd();
        screens.answer("11223344");
        screens.tapAdd();
        // Adding the same ID twice leaves a single infrastructure.
        screens.answer("11223344");
        workspace.getInfrastructures().reloadList();
        assertEquals(1, (int) workspace.getInfrastructures().getCount());

        PreferenceFragmentCompat edit = screens.tap("11223344");
        Screens.change(edit.findPreference(workspace.getInfrastructures().getByPos(0).getPropertyKey("Name")), "Campus");
        // The title is the name followed by the ID in parentheses.
        assertEquals("Campus (11223344)", workspace.getInfrastructures().getByPos(0).loadTitle());

        // A link naming this infrastructure's ID must be deleted together with the infrastructure.
        UemInfrastructureLink link = workspace.getInfrastructureLinks().createLink();
        link.setInfrastructureID("11223344");
        link.saveInfrastructureID();
        screens.tapButton(string(R.string.delete));
        screens.answer(null);
        workspace.getInfrastructures().reloadList();
        workspace.getInfrastructureLinks().reloadList();
        assertEquals(0, (int) workspace.getInfrastructures().getCount());
        assertEquals(0, (int) workspace.getInfrastructureLinks().getCount());
    }

    @Test
    public void pairIsAddedChosenListedAndDeleted() {
        // A reader must exist before the pair screen opens so that it can be chosen. It is created
        // straight through the workspace.
        workspace.getReaders().createReader().setName("Gate");
        workspace.getReaders().getAt(0).saveName();
        screens.openSettings();
        screens.tap(string(R.string.pairs_list_header));
        screens.tapAdd();
        // tapAdd opens the new pair's edit screen directly. Since it is the only pair, index 0
        // finds it.
        PreferenceFragmentCompat edit = screens.fragment(); // the new pair opens for editing
        UemReaderPair pair = workspace.getReaderPairs().findByUUID(workspace.getReaderPairs().getUUID(0));
        // The card and the reader are both chosen by their UUID.
        Screens.change(edit.findPreference("pair_vc_uuid"), workspace.getVirtualCards().getByIndex(0).getUUID());
        Screens.change(edit.findPreference("pair_rdr_uuid"), workspace.getReaders().getAt(0).getUUID());
        edit.findPreference(pair.getPropertyKey("Auto")).performClick();
        // The same sign rule as for cards applies: 60 on the seek bar is stored as -60.
        Screens.change(edit.findPreference(pair.getPropertyKey("RSSI")), 60);
        assertFalse(pair.loadAutoActivate());
        assertEquals(-60, pair.loadRSSI());

        // Back on the pairs list, the row names the card in its title and the reader in its
        // summary.
        settingsBack();
        Preference row = screens.fragment().getPreferenceScreen().getPreference(0);
        assertEquals(string(R.string.virtual_card) + ": " + string(R.string.default_card), row.getTitle());
        assertEquals(string(R.string.reader) + ": Gate", row.getSummary());
        // Opening the row and deleting the pair leaves the list empty.
        row.performClick();
        phone.idle();
        screens.tapButton(string(R.string.delete));
        screens.answer(null);
        assertEquals(0, screens.fragment().getPreferenceScreen().getPreferenceCount());
    }

    @Test
    public void linkIsAddedChosenListedAndDeleted() {
        // The infrastructure is added straight through the workspace so the link can choose it.
        workspace.getInfrastructures().addInfrastructure("11223344");
        screens.openSettings();
        screens.tap(string(R.string.links_list_header));
        screens.tapAdd();
        PreferenceFragmentCompat edit = screens.fragment();
        UemInfrastructureLink link = workspace.getInfrastructureLinks().findByUUID(workspace.getInfrastructureLinks().getUUID(0));
        Screens.change(edit.findPreference("link_vc_uuid"), workspace.getVirtualCards().getByIndex(0).getUUID());
        Screens.change(edit.findPreference("link_inf_id"), "11223344");
        edit.findPreference(link.getPropertyKey("Auto")).performClick();
        Screens.change(edit.findPreference(link.getPropertyKey("RSSI")), 60);
        assertFalse(link.loadAutoactivate());
        assertEquals(-60, link.loadRSSI());

        settingsBack();
        Preference row = screens.fragment().getPreferenceScreen().getPreference(0);
        assertEquals(string(R.string.virtual_card) + ": " + string(R.string.default_card), row.getTitle());
        assertEquals(string(R.string.infrastructure) + ": 11223344", row.getSummary());
        row.performClick();
        phone.idle();
        screens.tapButton(string(R.string.delete));
        screens.answer(null);
        assertEquals(0, screens.fragment().getPreferenceScreen().getPreferenceCount());
    }

    /**
     * Pops the settings back stack and idles, returning to the screen shown before the last tap.
     */
    private void settingsBack() {
        screens.settings.get().getSupportFragmentManager().popBackStack();
        phone.idle();
    }

    @Test
    public void syncAndMessagesOpen() {
        screens.openSettings();
        assertTrue(screens.tap(string(R.string.sync)) instanceof SettingsActivity.SyncFragment);
        // Returns to the header so the next entry can be found there.
        settingsBack();
        assertTrue(screens.tap(string(R.string.messages)) instanceof SettingsActivity.MessagesFragment);
    }
}
