/*
 * Drives UemNfcService the way Android's NFC stack would, feeding it command APDUs from a
 * ReaderStandIn terminal or from hand-written hex. It checks both the answers and what the service
 * stores in the workspace. Answers are checked by their count and by ReaderStandIn.ok. Stored
 * state is read back through currentCard(), the infrastructure list and the reader list.
 */
package ru.ixleria.virtualcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.nfc.cardemulation.HostApduService;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import java.util.Arrays;
import java.util.List;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.ixleria.virtualcard.stubs.Phone;
import ru.ixleria.virtualcard.stubs.ReaderStandIn;
import ru.ixleria.virtualcardlib.UemHelper;
import ru.ixleria.virtualcardlib.UemNfcService;
import ru.ixleria.virtualcardlib.UemSettings;
import ru.ixleria.virtualcardlib.UemVirtualCard;
import ru.ixleria.virtualcardlib.UemWorkspace;

/* JOBS.md 3 and 15: UemNfcService as Android's NFC stack calls it, a stand-in terminal on the other side. */
@RunWith(RobolectricTestRunner.class)
public class NfcCardEmulationTest {

    private final Phone phone = new Phone();
    private ActivityController<SplashActivity> splash;
    private UemWorkspace workspace;
    private UemNfcService card;

    /**
     * Order matters here. The NFC setting is committed before the service exists. The workspace is
     * read only after launch, because the first start creates the default card that currentCard()
     * looks up.
     */
    @Before
    public void startWithNfcOn() {
        setNfc(true);
        splash = phone.launch();
        workspace = SplashActivity._uemWorkspace;
        card = Robolectric.buildService(UemNfcService.class).create().get();
    }

    /**
     * commit() writes synchronously, so the value is in place before the next command. The service
     * reads the setting per command, not only at creation: unknownCommandAndNfcOff turns it off
     * after the service is built, and the next select is refused.
     */
    private void setNfc(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean(UemSettings.getPropertyKey(UemSettings.SUBKEY_USE_NFC), on).commit();
    }

    /**
     * Resolves the UUID saved as current to its card, so tests read what the service stored for
     * the card the phone presents.
     */
    private UemVirtualCard currentCard() {
        return workspace.getVirtualCards().findByUUID(workspace.getSettings().loadCurrentCardUUID());
    }

    /**
     * The count is checked first, so a short exchange fails here. The hex of a failing answer
     * becomes the assertion message.
     */
    private static void assertAllOk(List<byte[]> answers, int count) {
        assertEquals(count, answers.size());
        for (byte[] answer : answers) assertTrue(Hex.toHexString(answer), ReaderStandIn.ok(answer));
    }

    @Test
    public void terminalReadsTheOpenIdThenTheStoredEncryptedOne() {
        // The fifth argument is the key slot. A slot-0 terminal gets four answers per tap, while
        // the slot-3 terminal below gets seven.
        ReaderStandIn terminal = new ReaderStandIn("C0:FF:EE:00:00:02", "Gate", "01020304", "A1B2C3D4", (byte) 0, -60);
        List<byte[]> answers = terminal.tap(card);
        assertAllOk(answers, 4);
        // With the box off, the select answer is just 01 and then 9000. With send-openid-once on,
        // the first six bytes of the UID10 sit between them, as the last test shows.
        assertArrayEquals(Hex.decode("019000"), answers.get(0));
        assertEquals(82, answers.get(2).length); // first time: the phone's key and its UID under the shared secret
        assertEquals(32, currentCard().loadOpenUID10EncR16().length());
        // Each list is reloaded before the lookup, so the lookup sees entries the service wrote
        // during the tap.
        workspace.getInfrastructures().reloadList();
        assertNotNull(workspace.getInfrastructures().findByID("A1B2C3D4"));
        workspace.getReaders().reloadList();
        assertEquals("Gate (01020304)", workspace.getReaders().loadTitlesList().get(0));

        // The same terminal taps a second time, and both taps must admit the same ID.
        answers = terminal.tap(card);
        assertAllOk(answers, 4);
        assertEquals(50, answers.get(2).length); // the encrypted UID that the terminal wrote
        assertEquals(terminal.admitted.get(0), terminal.admitted.get(1));
    }

    @Test
    public void terminalWithANameOf128BytesOrMoreIsSaved() {
        // The name is 5 + 130 = 135 ASCII characters, so over 128 bytes, yet it must come back
        // whole in the reader title.
        String name = "Gate " + "x".repeat(130);
        ReaderStandIn terminal = new ReaderStandIn("C0:FF:EE:00:00:04", name, "01020304", "A1B2C3D4", (byte) 0, -60);
        assertAllOk(terminal.tap(card), 4);
        workspace.getReaders().reloadList();
        assertEquals(name + " (01020304)", workspace.getReaders().loadTitlesList().get(0));
    }

    @Test
    public void terminalWithAKeySlotRunsTheSecureExchangeAndConnectsItsInfrastructure() {
        ReaderStandIn terminal = new ReaderStandIn("C0:FF:EE:00:00:03", "Lift", "05060708", "0000BEEF", (byte) 3, -60);
        assertAllOk(terminal.tap(card), 7);
        assertEquals(32, currentCard().loadSecureUID10Enc16((byte) 3).length());
        // The second ID this terminal admitted is the secure UID now stored for slot 03.
        assertEquals(terminal.admitted.get(1), currentCard().loadSecureUID10Enc16("03"));
        assertAllOk(terminal.tap(card), 7); // the new key is in force
    }

    @Test
    public void wrongTerminalMacIsRefused() {
        ReaderStandIn terminal = new ReaderStandIn("C0:FF:EE:00:00:02", "Gate", "01020304", "A1B2C3D4", (byte) 0, -60);
        // With corruptMac set, the exchange ends in 6581 and the card keeps no encrypted open UID.
        terminal.corruptMac = true;
        List<byte[]> answers = terminal.tap(card);
        assertArrayEquals(Hex.decode("6581"), answers.get(answers.size() - 1));
        assertEquals("", currentCard().loadOpenUID10EncR16());
    }

    @Test
    public void manifestOffersTheServiceForItsAid() throws Exception {
        // Asks the package manager for this app's services that answer the HostApduService
        // interface. GET_META_DATA is passed so the apdu-service XML can be loaded.
        Intent intent = new Intent(HostApduService.SERVICE_INTERFACE).setPackage(phone.app.getPackageName());
        ServiceInfo service = phone.app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0).serviceInfo;
        assertEquals(UemNfcService.class.getName(), service.name);
        assertEquals(android.Manifest.permission.BIND_NFC_SERVICE, service.permission);
        XmlResourceParser xml = service.loadXmlMetaData(phone.app.getPackageManager(), HostApduService.SERVICE_META_DATA);
        String aid = null;
        // Walks the whole document. Each aid-filter overwrites aid, so the last one's android:name
        // is the one compared.
        while (xml.next() != XmlResourceParser.END_DOCUMENT)
            if (xml.getEventType() == XmlResourceParser.START_TAG && xml.getName().equals("aid-filter"))
                aid = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
        assertEquals("F46063726F454D", aid);
    }

    @Test
    public void unknownCommandAndNfcOff() {
        // A command the service does not handle is answered with 6A81.
        assertArrayEquals(Hex.decode("6A81"), card.processCommandApdu(Hex.decode("00B0000010"), null));
        setNfc(false);
        // This is the same select for the registered AID that succeeds in other tests, now sent
        // with the setting off.
        assertArrayEquals(Hex.decode("6A82"), card.processCommandApdu(Hex.decode("00A4040007F46063726F454D"), null));
    }

    @Test
    public void sendOpenIdOnceCheckBoxAddsTheOpenIdToTheSelectAnswerOrRefusesWithoutACard() throws Exception {
        ((CheckBox) splash.get().findViewById(R.id.check_send_openid_once)).setChecked(true);
        phone.run(1200, null); // saved by the UI timer
        // UID10 is derived from the card UUID and the installation UUID. Only its first six bytes
        // go into the select answer.
        byte[] uid10 = UemVirtualCard.getUID10(currentCard().getUUID(), workspace.getCurrentInstallationUUID());
        byte[] select = card.processCommandApdu(Hex.decode("00A4040007F46063726F454D"), null);
        assertEquals("01" + UemHelper.byteArrayToHexString(Arrays.copyOf(uid10, 6)) + "9000", UemHelper.byteArrayToHexString(select));

        workspace.getSettings().saveCurrentCardUUID("00000000-0000-0000-0000-000000000000"); // nothing selected
        // The checkbox is still on, so the 6982 comes from there being no current card.
        assertArrayEquals(Hex.decode("6982"), card.processCommandApdu(Hex.decode("00A4040007F46063726F454D"), null));
    }
}
