/*
 * Holds an infrastructure's ID, title and name in memory, and keeps the name in the app's default
 * SharedPreferences under a key built from the ID. The key joins the infrastructures prefix, the
 * ID and a subkey with the separator, so every read, write and delete depends on the current ID,
 * and changing the ID points later calls at different keys. loadName must run before getName
 * returns stored data. Every save and delete calls commit, so writes happen synchronously.
 */
package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Класс для хранения параметров Инфраструктуры
 */
public class UemInfrastructure {
    private String _id; // идентификатор Инфраструктуры
    private String _title; // Отображаемое имя Инфраструктуры
    private String _name; // Имя Инфраструктуры
    private SharedPreferences _prefs;

    /**
     * Конструктор нового контроллера Инфраструктуры.
     * @param context Указатель на контекст родительского приложения (Application)
     * @param ID идентификатор Инфраструктуры
     */
    public UemInfrastructure(Context context, String ID) {
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        setID(ID);
    }

    public String getID() {
        return _id;
    }

    public void setID(String id) {
        _id = id;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getPropertyKeyPrefix() {
        return UemInfrastructures.KEY_INFRASTRUCTURES + UemInfrastructures.PROP_SEPARATOR + getID();
    }

    public String getPropertyKey(String subkey) {
        return getPropertyKeyPrefix() + UemInfrastructures.PROP_SEPARATOR + subkey;
    }

    /**
     * Reads the stored name and appends the ID in parentheses unless the ID is empty or already
     * part of the name; with no stored name the ID alone is returned. Example: name "Office" and
     * ID "42" give "Office (42)", while name "Office 42" is returned unchanged. A null ID is
     * replaced with an empty string after the name is read, which changes the keys used by later
     * calls.
     */
    public String loadTitle() {
        String title = loadName();
        if (getID() == null) setID("");
        if (title == null) title = "";
        if (title.isEmpty()) title = getID(); else {
            title += ((getID().isEmpty()) || (title.contains(getID()))) ? "" :
                    (" (" + getID() + ")");
        }
        return title;
    }

    // Обобщенная процедура загрузки стринговых свойств настроечных полей
    private String loadProperty(String propertyName) {
        // A missing key reads as an empty string, so loadName and loadTitle never see null from
        // storage.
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

    public String loadName() {
        String rv = loadProperty(UemInfrastructures.SUBKEY_PROP_NAME);
        setName(rv);
        return rv;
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

    private void saveName() {
        saveProperty(UemInfrastructures.SUBKEY_PROP_NAME, getName());
    }

    private void deleteProperty(String propertyName) {
        _prefs.edit().remove(getPropertyKey(propertyName)).commit();
    }

    void deleteName() {
        deleteProperty(UemInfrastructures.SUBKEY_PROP_NAME);
    }
}
