/*
 * Robolectric tests that check, against the app's real default preferences, how virtual cards are
 * found by UUID, how a stored RSSI reads back and how a key slot given as a byte matches the same
 * slot given as hex. Each test first calls init on its own workspace and then creates a card.
 */
package ru.ixleria.virtualcardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/* The card rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UemVirtualCardsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final UemWorkspace workspace = new UemWorkspace();

    @Test
    public void unknownMissingOrEmptyUuidFindsNoCard() {
        workspace.init(context);
        UemVirtualCard card = workspace.getVirtualCards().createVirtualCard();
        // The first card created is found at index 0; the default card UUID is not in the list, so
        // it gives -1.
        assertEquals(0, workspace.getVirtualCards().getIndexByUUID(card.getUUID()));
        assertEquals(-1, workspace.getVirtualCards().getIndexByUUID(UemSettings.DEFAULT_CARD_UUID));
        assertNull(workspace.getVirtualCards().findByUUID(null));
        assertNull(workspace.getVirtualCards().findByUUID(""));
        assertNull(UemVirtualCard.getUID10("", workspace.getCurrentInstallationUUID()));
    }

    @Test
    public void rssiIsStoredPositiveAndReadNegative() {
        workspace.init(context);
        UemVirtualCard card = workspace.getVirtualCards().createVirtualCard();
        assertEquals(UemVirtualCards.DEFAULT_VC_RSSI, card.loadRSSI());
        // commit writes synchronously, so loadRSSI sees the stored 0.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(card.getPropertyKey("RSSI"), 0).commit();
        // A stored 0 reads back as -1, so the stored value is not returned unchanged.
        assertEquals(-1, card.loadRSSI());
    }

    @Test
    public void keySlotAsByteAndAsHexReachTheSameValues() {
        workspace.init(context);
        UemVirtualCard card = workspace.getVirtualCards().createVirtualCard();
        card.setKsecure16((byte) 0x1A, "00112233445566778899AABBCCDDEEFF");
        // Byte 0x1A and hex "1A" name one slot, so each value is written in one form and read in
        // the other.
        card.saveKsecure16((byte) 0x1A);
        card.setSecureUID10enc16("1A", "FFEEDDCCBBAA99887766554433221100");
        card.saveSecureUID10Enc16("1A");
        assertEquals("00112233445566778899AABBCCDDEEFF", card.loadKsecure16("1A"));
        assertEquals("FFEEDDCCBBAA99887766554433221100", card.loadSecureUID10Enc16((byte) 0x1A));
        // A slot with nothing saved reads back as an empty string.
        assertEquals("", card.loadKsecure16((byte) 2));
    }
}
