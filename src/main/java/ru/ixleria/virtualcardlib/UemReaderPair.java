/*
 * Links a virtual card UUID to a reader UUID with an RSSI threshold and an auto-activate flag,
 * persisted in the default SharedPreferences under UEM_ReaderPairs:<uuid>:<subkey>. Fields are a
 * cache filled by the load methods and written back by the save methods. Constructors only set
 * in-memory values. Nothing is stored until a save method runs, which UemReaderPairs.createPair
 * does for RSSI and the flag.
 */
package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class UemReaderPair {

    private String _uuid;
    private String _vcUUID;
    private String _rdrUUID;
    private int _rssi;
    private boolean _autoActivate;
    private SharedPreferences _prefs;

    /* Конструктор для работы с уже существующим объектом. */
    public UemReaderPair(Context context, String uuid){
        // The RSSI and auto defaults set here live in memory only and are not read from storage;
        // call the load methods to get stored values.
        this(context, uuid, UemReaderPairs.DEFAULT_PAIR_RSSI, UemReaderPairs.DEFAULT_PAIR_AUTO );
    }

    /* Конструктор для создания нового. */
    public UemReaderPair(Context context) {
        this(context, UUID.randomUUID().toString()); // Создать новый UUID
    }

    /* Конструктор для создания нового. */
    public UemReaderPair(Context context, int rssi) {
        this(context, UUID.randomUUID().toString(), rssi, UemReaderPairs.DEFAULT_PAIR_AUTO); // Создать новый UUID
    }

    /* Конструктор для создания нового. */
    public UemReaderPair(Context context, int rssi, boolean auto) {
        this(context, UUID.randomUUID().toString(), rssi, auto); // Создать новый UUID
    }

    /* Основной конструктор. */
    public UemReaderPair(Context context, String uuid, int rssi, boolean autoActivate) {
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        setUUID(uuid);
        setRSSI(rssi);
        setAutoActivate(autoActivate);
    }

    /* Публичные методы */

    public String getPropertyKeyPrefix(){ return UemReaderPairs.KEY_RDR_PAIRS + UemReaderPairs.PROP_SEPARATOR + getUUID(); }

    public String getPropertyKey(String subkey) {  return getPropertyKeyPrefix() + UemReaderPairs.PROP_SEPARATOR + subkey; }

    private String loadProperty(String subkey){ return _prefs.getString(getPropertyKey(subkey), ""); }

    private boolean loadPropertyBool(String subkey){ return _prefs.getBoolean(getPropertyKey(subkey), false); }

    private int loadPropertyInt(String subkey){ return _prefs.getInt(getPropertyKey(subkey), 0); }

    /**
     * A missing key loads as an empty string, so the finders in UemReaderPairs can call equals on
     * the result.
     */
    public String loadVCuuid() { setVCuuid(loadProperty(UemReaderPairs.SUBKEY_PROP_VC_UUID)); return getVCuuid(); }

    public String loadReaderUUID() { setReaderUUID(loadProperty(UemReaderPairs.SUBKEY_PROP_READER_UUID)); return getReaderUUID(); }

    /**
     * RSSI is stored as a positive magnitude and negated on load, so a stored 70 gives -70. A
     * missing key reads as 0, and any value of 0 or below becomes 1, which loads as -1.
     */
    public int loadRSSI() {
        int rssi = loadPropertyInt(UemReaderPairs.SUBKEY_PROP_RSSI);
        if (rssi <= 0) rssi = 1;
        setRSSI(-rssi);
        return getRSSI();
    }

    /**
     * A missing key loads as false, unlike the in-memory default of true that the constructors
     * set.
     */
    public boolean loadAutoActivate(){
        boolean arg = loadPropertyBool(UemReaderPairs.SUBKEY_PROP_AUTO);
        setAutoActivate(arg);
        return arg;
    }

    private void saveProperty(String subkey, String value){ _prefs.edit().putString(getPropertyKey(subkey), value).commit(); }

    private void saveProperty(String subkey, boolean value){ _prefs.edit().putBoolean(getPropertyKey(subkey), value).commit(); }

    private void saveProperty(String subkey, int value){ _prefs.edit().putInt(getPropertyKey(subkey), value).commit(); }

    public void saveVCuuid(){
        saveProperty(UemReaderPairs.SUBKEY_PROP_VC_UUID, getVCuuid());
    }

    public void saveReaderUUID(){
        saveProperty(UemReaderPairs.SUBKEY_PROP_READER_UUID, getReaderUUID());
    }

    /**
     * Stores the negated value, so the default -99 is written as 99; loadRSSI reverses the sign.
     */
    public void saveRSSI(){
        saveProperty(UemReaderPairs.SUBKEY_PROP_RSSI, -getRSSI());
    }

    public void saveAutoActivate(){
        saveProperty(UemReaderPairs.SUBKEY_PROP_AUTO, isAutoActivate());
    }


    public String getUUID(){
        return _uuid;
    }
    public void setUUID(String uuid){
        _uuid = uuid;
    }

    public String getVCuuid(){ return _vcUUID; }

    public void setVCuuid(String uuid){ _vcUUID = uuid; }

    public String getReaderUUID(){
        return _rdrUUID;
    }

    public void setReaderUUID(String uuid){
        _rdrUUID = uuid;
    }

    public int getRSSI(){
        return _rssi;
    }

    public void setRSSI(int newRSSI){
        _rssi = newRSSI;
    }

    public boolean isAutoActivate(){
        return _autoActivate;
    }

    public void setAutoActivate(boolean arg){ _autoActivate = arg; }

}
