/*
 * Starts the app under Robolectric with the Bluetooth setting on and a simulated door reader
 * advertising, then drives the start screen and checks both the reader's recorded commands and
 * what the app stored. Before each test, 1200 ms of simulated time with advertising let the reader
 * be found, exchanged with and listed. Tests cover listing and expiry, manual activation with the
 * open and secure UID exchanges, long-press repetition, a bad reader MAC, answer timeout, binding
 * while the screen is hidden, and the rules of automatic activation. Helpers count the commands
 * the reader received.
 */
package ru.ixleria.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.ixleria.virtualcard.stubs.Phone;
import ru.ixleria.virtualcard.stubs.ReaderStandIn;
import ru.ixleria.virtualcardlib.UemInfrastructureLink;
import ru.ixleria.virtualcardlib.UemReaderInterface;
import ru.ixleria.virtualcardlib.UemReaderPair;
import ru.ixleria.virtualcardlib.UemSettings;
import ru.ixleria.virtualcardlib.UemVirtualCard;
import ru.ixleria.virtualcardlib.UemWorkspace;

/* JOBS.md 12-14: the started app, its BLE service and a stand-in door reader. */
@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {

    private final Phone phone = new Phone();
    /**
     * -52 is the RSSI shown in the list row, "0A0B0C0D" appears in the reader's title, and
     * "11223344" matches the infrastructure ID linked in the last test.
     */
    private final ReaderStandIn reader = new ReaderStandIn("C0:FF:EE:00:00:01", "Door 1", "0A0B0C0D", "11223344", (byte) 0, -52);
    private ActivityController<SplashActivity> splash;
    private UemWorkspace workspace;

    @Before
    public void startWithBluetoothOn() throws Exception {
        setting(UemSettings.SUBKEY_USE_BLUETOOTH, true);
        splash = phone.launch();
        // The workspace is read from the activity's static field, so tests see the same storage
        // objects the app uses.
        workspace = SplashActivity._uemWorkspace;
        phone.run(1200, reader::advertise); // found, initial exchange, listed
    }

    private void setting(String subkey, boolean value) {
        // Written straight into the preferences under the app's own key, before launch or before
        // the next simulated tick reads it.
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean(UemSettings.getPropertyKey(subkey), value).commit();
    }

    private TextView row(int position) {
        RecyclerView list = splash.get().findViewById(R.id.readers_list);
        // Measuring and laying out the list makes the RecyclerView bind its rows. Without this,
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    private UemVirtualCard currentCard() {
        return workspace.getVirtualCards().findByUUID(workspace.getSettings().loadCurrentCardUUID());
    }

    /* The app's reports to the reader: 29, exchange (1 open, 2 secure), 05, session tag, result (0 or EE) */
    private int reports(int exchange, int result) {
        int n = 0;
        // Iterates over an array copy of the recorded commands.
        for (byte[] command : reader.commands.toArray(new byte[0][]))
            if (command.length == 8 && command[0] == 0x29 && command[1] == exchange && command[7] == (byte) result) n++;
        return n;
    }

    private int openUidExchanges() {
        int n = 0;
        // Counts commands of either length 84 or 52. The activation test shows that the 52-byte
        // form carries the stored encrypted UID.
        for (byte[] command : reader.commands.toArray(new byte[0][])) if (command.length == 84 || command.length == 52) n++;
        return n;
    }

    @Test
    public void advertisingReaderIsListedWithItsRssiAndDropsOutWhenSilent() throws Exception {
        assertEquals("-52dBm Door 1 (0A0B0C0D)", row(0).getText().toString());
        assertEquals("Door 1 (0A0B0C0D)", workspace.getReaders().loadTitlesList().get(0)); // saved from the initial exchange

        // Back-dating the reader's time by 11 seconds makes it look stale, so the next 1200 ms
        // without advertising removes it from the list.
        phone.bleService().getActiveReaders().getReaders().get(0).setLifeTime(System.currentTimeMillis() - 11000);
        phone.run(1200, null);
        assertEquals(0, ((RecyclerView) splash.get().findViewById(R.id.readers_list)).getAdapter().getItemCount());
    }

    @Test
    public void activateRunsTheOpenUidExchangeThenUsesTheStoredEncryptedUid() throws Exception {
        row(0).performClick(); // the reader chosen
        splash.get().findViewById(R.id.button_activate).performClick();
        phone.idle();
        String encR16 = currentCard().loadOpenUID10EncR16();
        // 32 hex characters, that is, 16 encrypted bytes saved for the current card.
        assertEquals(32, encR16.length());
        assertEquals(1, reports(1, 0));
        assertTrue(phone.bleService().isIdle());

        splash.get().findViewById(R.id.button_activate).performClick();
        phone.idle();
        assertEquals(2, reports(1, 0));
        // The last command is the result report, so the one before it is the UID exchange, now
        // sent with the stored value.
        assertEquals(52, reader.commands.get(reader.commands.size() - 2).length); // the stored encrypted UID
        assertEquals(2, reader.admitted.size());
        // Both activations present the same identity to the reader.
        assertEquals(reader.admitted.get(0), reader.admitted.get(1));
    }

    @Test
    public void readerThatNamesAKeySlotGetsTheSecureUidAndItsNewKeyHolds() {
        // The reader names key slot 3, so both secure values must be saved under slot "03".
        reader.keySlot = 3;
        splash.get().findViewById(R.id.button_activate).performClick();
        phone.idle();
        assertEquals(32, currentCard().loadSecureUID10Enc16((byte) 3).length());
        assertEquals(32, currentCard().loadKsecure16((byte) 3).length());
        splash.get().findViewById(R.id.button_activate).performClick();
        phone.idle();
        // Counts only secure-exchange reports (exchange 2) with result 0, one for each activation.
        assertEquals(2, reports(2, 0));
        assertEquals(reader.admitted.get(0), reader.admitted.get(1)); // known by the secure UID it was given
    }

    @Test
    public void longPressKeepsReportingUntilCancelled() throws Exception {
        splash.get().findViewById(R.id.button_activate).performLongClick();
        phone.run(1500, null);
        // 1500 ms of repeated activation must produce at least three successful reports.
        assertTrue(reports(1, 0) >= 3);
        assertEquals(splash.get().getString(R.string.cancel), ((TextView) splash.get().findViewById(R.id.button_activate)).getText());

        splash.get().findViewById(R.id.button_activate).performClick();
        // After cancelling, 400 ms allow an exchange already in flight to finish. The count taken
        // then must not grow during the next 600 ms.
        phone.run(400, null);
        int sent = reports(1, 0);
        phone.run(600, null);
        assertEquals(sent, reports(1, 0));
        assertTrue(phone.bleService().isIdle());
    }

    @Test
    public void wrongReaderMacIsReportedAsAnError() {
        reader.corruptMac = true;
        splash.get().findViewById(R.id.button_activate).performClick();
        phone.idle();
        // The failed check is reported to the reader with result 0xEE, and no encrypted UID is
        // stored.
        assertEquals(1, reports(1, 0xEE));
        assertEquals(0, reports(1, 0));
        assertEquals("", currentCard().loadOpenUID10EncR16());
        assertTrue(phone.bleService().isIdle());
    }

    @Test
    public void activateBeforeTheFirstTickLeavesTheSavedReadersTitlesAlone() throws Exception {
        // A second launch lists the saved reader before its address is known. Activating then must
        // start no exchange and leave the service idle.
        ActivityController<SplashActivity> again = phone.launch(); // lists the saved reader's title, not yet its address
        again.get().findViewById(R.id.button_activate).performClick();
        phone.idle();
        assertTrue(phone.bleService().isIdle());
        assertEquals(0, openUidExchanges());
    }

    @Test
    public void hiddenStartScreenLeavesTheServiceUnboundUntilItComesBack() throws Exception {
        splash.pause().stop();
        phone.run(1200, reader::advertise);
        // While the screen is stopped, the service stays unbound even though the reader keeps
        // advertising.
        assertFalse(splash.get()._uemBLEserviceBound);
        splash.restart().resume();
        phone.run(1200, reader::advertise);
        assertEquals("-52dBm Door 1 (0A0B0C0D)", row(0).getText().toString());
    }

    @Test
    public void readerThatNeverAnswersTimesOut() {
        reader.silent = true;
        splash.get().findViewById(R.id.button_activate).performClick();
        phone.idle();
        assertFalse(phone.bleService().isIdle());
        // The answer timeout is posted on the main looper, so advancing that looper by
        // ANSWER_TIMEOUT_MS fires it and returns the service to idle.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(UemReaderInterface.ANSWER_TIMEOUT_MS));
        assertTrue(phone.bleService().isIdle());
    }

    private UemVirtualCard newCard(String name) {
        // createVirtualCard already saves the list, RSSI and auto flag; only the name is added
        // here.
        UemVirtualCard card = workspace.getVirtualCards().createVirtualCard();
        card.setName(name);
        card.saveName();
        return card;
    }

    private UemReaderPair pairWithReader(UemVirtualCard card) {
        UemReaderPair pair = workspace.getReaderPairs().createPair();
        pair.setVCuuid(card.getUUID());
        pair.saveVCuuid();
        // The first saved reader is the one recorded during setup.
        pair.setReaderUUID(workspace.getReaders().getUUIDsList().get(0));
        pair.saveReaderUUID();
        return pair;
    }

    private void autoactivationOnAndReaderStaysInRange() throws Exception {
        setting(UemSettings.SUBKEY_AUTOACTIVATION, true);
        setting(UemSettings.SUBKEY_AUTOSELECTION, true);
        // 2500 ms of advertising give automatic activation time to run, and time to repeat if it
        // were going to.
        phone.run(2500, reader::advertise);
    }

    @Test
    public void readerInRangeActivatesThePairedCardByItselfOnce() throws Exception {
        UemVirtualCard paired = newCard("Paired");
        pairWithReader(paired);
        autoactivationOnAndReaderStaysInRange();
        assertEquals(32, paired.loadOpenUID10EncR16().length());
        // The paired card is used instead of the current card, and only once despite continuous
        // advertising.
        assertEquals("", currentCard().loadOpenUID10EncR16());
        assertEquals(1, openUidExchanges());
    }

    @Test
    public void pairThresholdNotReachedStopsAutoactivation() throws Exception {
        UemReaderPair pair = pairWithReader(newCard("Far"));
        // The reader is heard at -52, weaker than the pair's -40 threshold, so automatic
        // activation does not start.
        pair.setRSSI(-40);
        pair.saveRSSI();
        autoactivationOnAndReaderStaysInRange();
        assertEquals(0, openUidExchanges());
    }

    @Test
    public void noCurrentCardStopsAutoactivation() throws Exception {
        // This UUID matches no card, so there is no current card to activate.
        workspace.getSettings().saveCurrentCardUUID("00000000-0000-0000-0000-000000000000"); // nothing selected
        autoactivationOnAndReaderStaysInRange();
        assertEquals(0, openUidExchanges());
        assertTrue(phone.bleService().isIdle());
    }

    @Test
    public void pairWithAutoOffGivesWayToTheInfrastructureLink() throws Exception {
        UemReaderPair pair = pairWithReader(newCard("Manual only"));
        pair.setAutoActivate(false);
        pair.saveAutoActivate();
        UemVirtualCard linked = newCard("Linked");
        UemInfrastructureLink link = workspace.getInfrastructureLinks().createLink();
        link.setVCuuid(linked.getUUID());
        link.saveVCuuid();
        link.setInfrastructureID("11223344");
        link.saveInfrastructureID();
        autoactivationOnAndReaderStaysInRange();
        // The pair's automatic activation is off, so the card linked to infrastructure 11223344 is
        // activated instead, once.
        assertEquals(32, linked.loadOpenUID10EncR16().length());
        assertEquals(1, openUidExchanges());
    }
}
