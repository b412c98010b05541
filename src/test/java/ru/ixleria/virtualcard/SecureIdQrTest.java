/*
 * Checks the screen that sets a card's secure ID from the QR codes of an infrastructure's tool,
 * with a ReaderStandIn producing the codes. Setup walks from the settings header to the default
 * card and presses the add-secure-id button, so each test starts on the scanner for that card. A
 * secure-ID scan stores the slot's UID and key and registers the infrastructure, which a later NFC
 * tap then relies on. A tool-code scan leads to step two with a Base64 code built from the stored
 * secure UID.
 */
package ru.ixleria.virtualcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.ixleria.virtualcard.stubs.Phone;
import ru.ixleria.virtualcard.stubs.ReaderStandIn;
import ru.ixleria.virtualcardlib.UemHelper;
import ru.ixleria.virtualcardlib.UemNfcService;
import ru.ixleria.virtualcardlib.UemSettings;
import ru.ixleria.virtualcardlib.UemVirtualCard;
import ru.ixleria.virtualcardlib.UemWorkspace;

/* JOBS.md 6: the secure ID of a card, set by scanning the QR codes of the infrastructure's tool. */
@RunWith(RobolectricTestRunner.class)
public class SecureIdQrTest {

    private final Phone phone = new Phone();
    private final Screens screens = new Screens(phone);
    /**
     * This field is declared after screens. Fields initialize in order, so the Screens constructor
     * has already launched the app when this static is read.
     */
    private final UemWorkspace workspace = SplashActivity._uemWorkspace;
    /**
     * This is the same slot-3 terminal as in the key-slot NFC test.
     */
    private final ReaderStandIn reader = new ReaderStandIn("C0:FF:EE:00:00:03", "Lift", "05060708", "0000BEEF", (byte) 3, -60);
    private UemVirtualCard card;

    @Before
    public void openTheScanner() {
        screens.openSettings();
        screens.tap(phone.app.getString(R.string.vc_list_header));
        screens.tap(phone.app.getString(R.string.default_card));
        card = workspace.getVirtualCards().getByIndex(0);
        screens.tapButton(phone.app.getString(R.string.add_secure_id));
        assertTrue(screens.fragment() instanceof SettingsActivity.VirtualCardAddSecureFragment);
    }

    private void scan(String qr) throws Exception {
        phone.showQr(screens.fragment(), qr);
    }

    @Test
    public void secureIdQrStoresTheSlotsValuesThatNfcThenUses() throws Exception {
        // A single scan fills slot 3 with a 32-character secure UID and a 32-character key, and it
        // registers the infrastructure named in the QR.
        scan(reader.secureIdQr());
        assertEquals(phone.app.getString(R.string.secure_id_set_successfully), Screens.dialogMessage());
        assertEquals(32, card.loadSecureUID10Enc16((byte) 3).length());
        assertEquals(32, card.loadKsecure16("03").length());
        workspace.getInfrastructures().reloadList();
        assertNotNull(workspace.getInfrastructures().findByID("0000BEEF"));
        screens.answer(null);
        assertTrue(screens.fragment() instanceof SettingsActivity.VirtualCardEditFragment);

        PreferenceManager.getDefaultSharedPreferences(phone.app).edit().putBoolean(UemSettings.getPropertyKey(UemSettings.SUBKEY_USE_NFC), true).commit();
        // The NFC setting goes on before the service is built. The card has never met this
        // terminal over NFC, so everything it presents comes from the QR.
        UemNfcService nfc = Robolectric.buildService(UemNfcService.class).create().get();
        assertEquals(7, reader.tap(nfc).stream().filter(ReaderStandIn::ok).count());
        assertEquals(card.loadSecureUID10Enc16("03"), reader.admitted.get(1)); // the terminal knew the card by its QR secure ID
    }

    @Test
    public void toolCodeQrOpensStepTwoWithTheCardsCode() throws Exception {
        scan(reader.secureIdQr());
        // The secure-ID scan comes first so the card has a secure UID for the step-two code.
        // Confirming the dialog and pressing the button then reopens the scanner.
        screens.answer(null);
        screens.tapButton(phone.app.getString(R.string.add_secure_id));
        scan(reader.toolCodeQr());
        assertTrue(screens.fragment() instanceof SettingsActivity.VirtualCardAddSecureStep2Fragment);
        String code = Screens.find(screens.fragment().getView(), EditText.class).getText().toString();
        byte[] decoded = Base64.decode(code, Base64.DEFAULT);
        assertEquals(19, decoded.length); // 1, the secure UID, CRC
        // Bytes 1 to 16 of the 19 are the 16-byte secure UID stored for slot 3, which leaves two
        // bytes at the end.
        assertEquals(card.loadSecureUID10Enc16((byte) 3), UemHelper.byteArrayToHexString(Arrays.copyOfRange(decoded, 1, 17)));
    }

    @Test
    public void scannerTakesCodesAgainAfterTheUserLeavesAndReturns() throws Exception {
        // The scanner must still accept codes after its activity goes away and comes back.
        phone.leaveAndReturn(screens.settings);
        scan(reader.secureIdQr());
        assertEquals(phone.app.getString(R.string.secure_id_set_successfully), Screens.dialogMessage());
    }

    @Test
    public void badQrNonBase64AndFailedKeyCheckAreHandled() throws Exception {
        String qr = reader.secureIdQr();
        byte[] broken = Base64.decode(qr, Base64.DEFAULT);
        // Flipping one bit in byte 41 of the decoded QR makes the whole code fail with
        // incorrect_qr.
        broken[41] ^= 1;
        scan(Base64.encodeToString(broken, Base64.DEFAULT));
        assertEquals(phone.app.getString(R.string.incorrect_qr), Screens.dialogMessage());
        screens.answer(null);

        scan("hello"); // not Base64: ignored, the scanner stays open and its camera takes the next QR
        assertTrue(screens.fragment() instanceof SettingsActivity.VirtualCardAddSecureFragment);
        // The intact code must succeed before the repeat below, since the repeat fails only
        // because this scan changed the card's key.
        scan(qr);
        assertEquals(phone.app.getString(R.string.secure_id_set_successfully), Screens.dialogMessage());
        screens.answer(null);
        screens.tapButton(phone.app.getString(R.string.add_secure_id));
        scan(qr); // its key was sealed with the key that the card no longer has
        assertEquals(phone.app.getString(R.string.qr_check_failed), Screens.dialogMessage());
    }
}
