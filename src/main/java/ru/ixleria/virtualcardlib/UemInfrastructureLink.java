package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * Класс для хранения параметров взаимосвязи между Контроллером Инфраструктуры и Виртуальной картой.
 */
public class UemInfrastructureLink {
    // Идентификатор экземпляра класса
    private String _uuid;

    // Идентификатор Виртуальной карты
    private String _vcUUID;
    // Идентификатор Инфраструктуры
    private String _infID;
    // Пороговый уровень сигнала (RSSI)
    private int _rssi;
    // Признак автоматической активации
    private boolean _autoActivate;

    private SharedPreferences _prefs;

    /**
     * Конструктор нового экземляра класса без параметров.
     * Поля (настройки) будут созданы с параметрами по умолчанию.
     * @param context Указатель на контекст родительского приложения (Application)
     */
    public UemInfrastructureLink(Context context) {
        // Creates a link with a new random UUID, the default threshold and the default
        // auto-activation value.
        this(context, UemInfrastructureLinks.DEFAULT_LINK_RSSI);
    }

    /**
     * Конструктор экземляра класса с заданным идентификатором и параметрами по умолчанию.
     * @param context Указатель на контекст родительского приложения (Application)
     */
    public UemInfrastructureLink(Context context, String uuid) {
        // Used to attach to a stored link. The fields get defaults and are read from preferences
        // only when the load methods are called.
        this(context, uuid, UemInfrastructureLinks.DEFAULT_LINK_RSSI, UemInfrastructureLinks.DEFAULT_LINK_AUTO);
    }

    /**
     * Конструктор нового экземляра класса.
     * @param context Указатель на контекст родительского приложения (Application)
     */
    public UemInfrastructureLink(Context context, int rssi) {
        this(context, rssi, UemInfrastructureLinks.DEFAULT_LINK_AUTO);
    }

    /**
     * Конструктор нового экземляра класса.
     * @param context Указатель на контекст родительского приложения (Application)
     */
    public UemInfrastructureLink(Context context, int rssi, boolean autoActivate) {
        this(context, UUID.randomUUID().toString(), rssi, autoActivate);
    }

    /**
     * Конструктор нового экземляра класса.
     * @param context Указатель на контекст родительского приложения (Application)
     */
    public UemInfrastructureLink(Context context, String uuid, int rssi, boolean autoActivate) {
        // Field values are only set in memory here; nothing is written until the save methods run.
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        setUUID(uuid);
        setRSSI(rssi);
        setAutoActivate(autoActivate);
    }


    public String getUUID() {
        return _uuid;
    }

    public void setUUID(String uuid) {
        _uuid = uuid;
    }

    public String getVCuuid() {
        return _vcUUID;
    }

    public void setVCuuid(String vcUUID) {
        _vcUUID = vcUUID;
    }

    public String getInfrastructureID() {
        return _infID;
    }

    public void setInfrastructureID(String infrastructureID) {
        _infID = infrastructureID;
    }

    public int getRSSI() {
        return _rssi;
    }

    public void setRSSI(int rssi) {
        _rssi = rssi;
    }

    public boolean isAutoActivate() {
        return _autoActivate;
    }

    public void setAutoActivate(boolean autoActivate) {
        _autoActivate = autoActivate;
    }

    public String getPropertyKeyPrefix() {
        // The key is "UEM_InfrastructureLinks:<uuid>", and each property adds ":<subkey>" after
        // it.
        return UemInfrastructureLinks.KEY_INF_LINKS + UemInfrastructureLinks.PROP_SEPARATOR + getUUID();
    }

    public String getPropertyKey(String subkey) {
        return getPropertyKeyPrefix() + UemInfrastructureLinks.PROP_SEPARATOR + subkey;
    }

    // Обобщенная процедура загрузки стринговых свойств настроечных полей
    private String loadProperty(String propertyName) {
        // A missing key gives "", so comparisons with equals do not throw on links that are not
        // yet filled in.
        return _prefs.getString(getPropertyKey(propertyName), "");
    }

    // Обобщенная процедура загрузки логических свойств настроечных полей
    private boolean loadPropertyBool(String propertyName) {
        return _prefs.getBoolean(getPropertyKey(propertyName), false);
    }

    // Обобщенная процедура загрузки целочисленных свойств настроечных полей
    private int loadPropertyInt(String propertyName) {
        return _prefs.getInt(getPropertyKey(propertyName), 0);
    }

    public String loadVCuuid() {
        String rv = loadProperty(UemInfrastructureLinks.SUBKEY_PROP_VC_UUID);
        setVCuuid(rv);
        return rv;
    }

    public String loadInfrastructureID() {
        String id = loadProperty(UemInfrastructureLinks.SUBKEY_PROP_INF_ID);
        setInfrastructureID(id);
        return getInfrastructureID();
    }

    public int loadRSSI() {
        int rssi = loadPropertyInt(UemInfrastructureLinks.SUBKEY_PROP_RSSI);
        // A stored value that is missing or not positive becomes -1 dBm, so the threshold is never
        // 0 or positive.
        if(rssi<=0) rssi = 1; // защита от некорректного значения в настройках
        setRSSI(-rssi); // в настройках RSSI хранится положительным, в объекте - отрицательным
        return getRSSI();
    }

    public boolean loadAutoactivate() {
        boolean value = loadPropertyBool(UemInfrastructureLinks.SUBKEY_PROP_AUTO);
        setAutoActivate(value);
        return value;
    }

    private void saveProperty(String propertyName, String value) {
        _prefs.edit().putString(getPropertyKey(propertyName), value).commit();
    }

    private void saveProperty(String propertyName, boolean value) {
        _prefs.edit().putBoolean(getPropertyKey(propertyName), value).commit();
    }

    private void saveProperty(String propertyName, int value) {
        _prefs.edit().putInt(getPropertyKey(propertyName), value).commit();
    }

    public void saveVCuuid() {
        saveProperty(UemInfrastructureLinks.SUBKEY_PROP_VC_UUID, getVCuuid());
    }

    public void saveInfrastructureID() {
        saveProperty(UemInfrastructureLinks.SUBKEY_PROP_INF_ID, getInfrastructureID());
    }

    public void saveRSSI() {
        // Stored as a positive number, for example -99 is saved as 99; loadRSSI negates it back.
        saveProperty(UemInfrastructureLinks.SUBKEY_PROP_RSSI, (-getRSSI()));
    }

    public void saveAutoActivate() {
        saveProperty(UemInfrastructureLinks.SUBKEY_PROP_AUTO, isAutoActivate());
    }

    private void deleteProperty(String propertyName) {
        _prefs.edit().remove(getPropertyKey(propertyName)).commit();
    }
}
