/*
 * Reads and writes application-wide settings in the default SharedPreferences, each under a key of
 * the form UEM_Settings:<subkey>. init must run before any load or save. Boolean flags read as
 * false when absent, and each save commits immediately. The installation and current-card UUID
 * methods add defaults on top of plain storage.
 */
package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class UemSettings {

    private static final String KEY_SETTINGS = "UEM_Settings";

    public static final String DEFAULT_CARD_UUID = "00000000-0000-0000-0000-000000000000";

    private static final String PROP_SEPARATOR = ":";
    static final String SUBKEY_INSTALLATION_UUID = "InstallationUUID";
    static final String SUBKEY_CURRENT_CARD_UUID = "CurrentCardUUID";
    private static final String SUBKEY_SEND_OPEN_ID_ONCE = "SendOpenIdOnce";

    public static final String SUBKEY_USE_NFC = "NFC";
    public static final String SUBKEY_USE_BLUETOOTH = "Bluetooth";
    public static final String SUBKEY_AUTOSELECTION = "Autoselection";
    public static final String SUBKEY_AUTOACTIVATION = "Autoactivation";

    private SharedPreferences _prefs;
    private Context _context;

    public void init(Context context){
        _context = context;
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /* Публичные методы */

    public static String getPropertyKey(String subkey) {  return getPropertyKeyPrefix() + PROP_SEPARATOR + subkey; }

    private String loadProperty(String subkey){ return _prefs.getString(getPropertyKey(subkey), ""); }

    private Boolean loadBoolProperty(String subkey){ return _prefs.getBoolean(getPropertyKey(subkey), false); }

    private Integer loadIntProperty(String subkey){ return _prefs.getInt(getPropertyKey(subkey), 0); }

    public boolean loadUseNFC(){ return loadBoolProperty(SUBKEY_USE_NFC); }

    public boolean loadUseBluetooth(){ return loadBoolProperty(SUBKEY_USE_BLUETOOTH); }

    public boolean loadAutoselection(){ return loadBoolProperty(SUBKEY_AUTOSELECTION); }

    public boolean loadAutoactivation(){ return loadBoolProperty(SUBKEY_AUTOACTIVATION); }

    private void saveProperty(String subkey, String value){ _prefs.edit().putString(getPropertyKey(subkey), value).commit(); }

    private void saveProperty(String subkey, boolean value){ _prefs.edit().putBoolean(getPropertyKey(subkey), value).commit(); }

    private void saveProperty(String subkey, int value){ _prefs.edit().putInt(getPropertyKey(subkey), value).commit(); }

    /**
     * The first call with nothing stored generates a random UUID and saves it, so later calls
     * return that same value until saveInstallationUUID replaces it.
     */
    public String loadInstallationUUID(){
        String uuid = loadProperty(SUBKEY_INSTALLATION_UUID);

        if (uuid == null || uuid.isEmpty()){
            uuid = UUID.randomUUID().toString();
            saveProperty(SUBKEY_INSTALLATION_UUID, uuid);
        }

        return uuid;
    }

    /**
     * An absent or empty value reads as DEFAULT_CARD_UUID.
     */
    public String loadCurrentCardUUID(){
        String uuid = loadProperty(SUBKEY_CURRENT_CARD_UUID);

        if (uuid == null || uuid.isEmpty()){
            uuid = DEFAULT_CARD_UUID;
        }

        return uuid;
    }

    /**
     * Null is stored as an empty string, which loadCurrentCardUUID then returns as
     * DEFAULT_CARD_UUID.
     */
    public void saveCurrentCardUUID(String uuid){
        if (uuid == null) uuid = "";

        saveProperty(SUBKEY_CURRENT_CARD_UUID, uuid);
    }

    public void saveInstallationUUID(String uuid){
        saveProperty(SUBKEY_INSTALLATION_UUID, uuid);
    }

    public boolean loadSendOpenId(){
        return loadBoolProperty(SUBKEY_SEND_OPEN_ID_ONCE);
    }

    public void saveSendOpenId(boolean send){
        saveProperty(SUBKEY_SEND_OPEN_ID_ONCE, send);
    }

    static String getPropertyKeyPrefix(){
        return KEY_SETTINGS;
    }
}
