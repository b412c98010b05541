/*
 * Keeps one virtual card's properties in the default SharedPreferences under keys of the form
 * "UEM_VirtualCards:<card UUID>:<subkey>". Name, auto-activation, RSSI and the reader-encrypted
 * open UID are held in fields; set changes only the field and save writes it. Secure UIDs and keys
 * are stored per reader key slot. Their set calls only buffer values in _slotValues until the
 * matching save, while their load calls read storage directly. getUID10 derives the card's open
 * identifier from its UUID and the installation UUID.
 */
package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UemVirtualCard {

    static final String SUBKEY_PROP_OPEN_UID_ENC_R = "OpenUID10EncR16";
    static final String SUBKEY_PROP_SECURE_UID_ENC = "SecureUID10Enc16";
    static final String SUBKEY_PROP_KSECURE = "Ksecure16";

    /**
     * Fixed for the object's lifetime; every preference key of the card embeds it.
     */
    private String _uuid;
    private String _name;
    private int _rssi;
    private boolean _autoActivate;
    private String _openUID10encR16 = "";
    /**
     * Keys are slot subkeys such as "SecureUID10Enc16:03". A load reads the saved preference,
     * never this map, so an unsaved set value cannot be read back.
     */
    private final Map<String, String> _slotValues = new HashMap<>(); // заданы, ещё не сохранены
    private SharedPreferences _prefs;

    /* Конструктор для работы с уже существующей картой. */
    public UemVirtualCard(Context context, String uuid){
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        _uuid = uuid;
        // These defaults stay in the fields until a load call replaces them. createVirtualCard
        // saves them, so a new card is stored with RSSI 99 and auto-activation true.
        _rssi = UemVirtualCards.DEFAULT_VC_RSSI;
        _autoActivate = UemVirtualCards.DEFAULT_VC_AUTO;
    }

    /* Конструктор для создания новой карты. */
    public UemVirtualCard(Context context) {
        this(context, UUID.randomUUID().toString()); // Создать новый UUID
    }

    /* Публичные методы */

    public String getUUID() { return _uuid; }

    /**
     * Also used by UemVirtualCards.deleteVirtualCard, which removes every key that starts with
     * this prefix plus the separator.
     */
    public String getPropertyKeyPrefix(){ return UemVirtualCards.KEY_VIRTUAL_CARDS + UemVirtualCards.PROP_SEPARATOR + getUUID(); }

    public String getPropertyKey(String subkey) {  return getPropertyKeyPrefix() + UemVirtualCards.PROP_SEPARATOR + subkey; }

    /**
     * A missing property reads as the empty string.
     */
    private String loadProperty(String subkey){ return _prefs.getString(getPropertyKey(subkey), ""); }

    /**
     * commit writes synchronously; its success flag is not checked.
     */
    private void saveProperty(String subkey, String value){ _prefs.edit().putString(getPropertyKey(subkey), value).commit(); }

    private void saveProperty(String subkey, boolean value){ _prefs.edit().putBoolean(getPropertyKey(subkey), value).commit(); }

    private void saveProperty(String subkey, int value){ _prefs.edit().putInt(getPropertyKey(subkey), value).commit(); }

    public String loadName() {
        setName(loadProperty(UemVirtualCards.SUBKEY_PROP_NAME));
        return _name;
    }

    public void setName(String newName){ _name = newName; }

    public void saveName(){ saveProperty(UemVirtualCards.SUBKEY_PROP_NAME, _name); }

    public boolean loadAutoActivate(){
        // An unsaved flag reads as false, unlike the field default of true.
        _autoActivate = _prefs.getBoolean(getPropertyKey(UemVirtualCards.SUBKEY_PROP_AUTO), false);
        return _autoActivate;
    }

    void saveAutoActivate(){ saveProperty(UemVirtualCards.SUBKEY_PROP_AUTO, _autoActivate); }

    /* В настройках RSSI хранится положительным, в объекте - отрицательным */
    public int loadRSSI() {
        int rssi = _prefs.getInt(getPropertyKey(UemVirtualCards.SUBKEY_PROP_RSSI), 0);
        // A missing or non-positive stored value is treated as 1, so the card then reports -1.
        if (rssi <= 0) rssi = 1;
        // A stored 52 gives -52, and the default of -99 is saved as 99 by saveRSSI.
        _rssi = -rssi;
        return _rssi;
    }

    void saveRSSI(){ saveProperty(UemVirtualCards.SUBKEY_PROP_RSSI, -_rssi); }

    /**
     * Открытый идентификатор карты: 10 байт SHA-256 от UUID карты и UUID установки,
     * поэтому на другой установке та же карта даёт другой идентификатор.
     * @return null, если UUID карты нет
     */
    public static byte[] getUID10(String vcUUID, String installationUUID){
        if (vcUUID == null || vcUUID.isEmpty()) return null;
        // The two strings are joined before hashing, and the first 10 of the 32 digest bytes are
        // kept.
        return Arrays.copyOf(UemHelper.sha256(vcUUID + installationUUID), 10);
    }

    public byte[] getUID10(String installationUUID){ return getUID10(getUUID(), installationUUID); }

    /* Открытый UID, зашифрованный считывателем (hex) */
    public String loadOpenUID10EncR16(){
        // The empty string means no encrypted UID has been saved yet.
        _openUID10encR16 = loadProperty(SUBKEY_PROP_OPEN_UID_ENC_R);
        return _openUID10encR16;
    }

    public void setOpenUID10encR16(String hex){ _openUID10encR16 = hex; }

    public void saveOpenUID10EncR16(){ saveProperty(SUBKEY_PROP_OPEN_UID_ENC_R, _openUID10encR16); }

    /* Защищённый UID и ключ по слоту ключа: слот байтом или его двузначной hex-строкой */
    private static String slotHex(byte slot){ return UemHelper.byteArrayToHexString(new byte[]{slot}); }

    /**
     * Example: "Ksecure16" and slot "03" give "Ksecure16:03", stored under the card prefix.
     */
    private static String slotSubkey(String subkey, String slot){ return subkey + UemVirtualCards.PROP_SEPARATOR + slot; }

    /**
     * If nothing was set for this subkey, the map gives null, and putString with null removes the
     * preference.
     */
    private void saveSlotValue(String subkey){ saveProperty(subkey, _slotValues.get(subkey)); }

    public String loadSecureUID10Enc16(byte slot){ return loadSecureUID10Enc16(slotHex(slot)); }

    public String loadSecureUID10Enc16(String slot){ return loadProperty(slotSubkey(SUBKEY_PROP_SECURE_UID_ENC, slot)); }

    public void setSecureUID10enc16(byte slot, String hex){ setSecureUID10enc16(slotHex(slot), hex); }

    public void setSecureUID10enc16(String slot, String hex){ _slotValues.put(slotSubkey(SUBKEY_PROP_SECURE_UID_ENC, slot), hex); }

    public void saveSecureUID10Enc16(byte slot){ saveSecureUID10Enc16(slotHex(slot)); }

    public void saveSecureUID10Enc16(String slot){ saveSlotValue(slotSubkey(SUBKEY_PROP_SECURE_UID_ENC, slot)); }

    public String loadKsecure16(byte slot){ return loadKsecure16(slotHex(slot)); }

    public String loadKsecure16(String slot){ return loadProperty(slotSubkey(SUBKEY_PROP_KSECURE, slot)); }

    public void setKsecure16(byte slot, String hex){ setKsecure16(slotHex(slot), hex); }

    public void setKsecure16(String slot, String hex){ _slotValues.put(slotSubkey(SUBKEY_PROP_KSECURE, slot), hex); }

    public void saveKsecure16(byte slot){ saveKsecure16(slotHex(slot)); }

    public void saveKsecure16(String slot){ saveSlotValue(slotSubkey(SUBKEY_PROP_KSECURE, slot)); }
}
