/*
 * Holds one reader's name and search code, persisted in the default SharedPreferences under keys
 * of the form UEM_Readers:<uuid>:<subkey>. The fields act as a cache. Each load method reads its
 * key into the field and returns it, and each save method writes the field back with a synchronous
 * commit. A freshly constructed object has null fields until loaded or set. Static helpers build
 * display titles and merge search codes into a sequence.
 */
package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class UemReader {

    private String _uuid;
    private SharedPreferences _prefs;
    private String _title;
    private String _searchCode;
    private String _name;

    /* Конструктор для работы с уже существующим ридером. */
    public UemReader(Context context, String uuid){
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        _uuid = uuid;
    }

    /* Конструктор для создания нового ридера. */
    public UemReader(Context context) {
        this(context, UUID.randomUUID().toString()); // Создать новый UUID
    }

    /* Публичные методы */

    public String getUUID() { return _uuid; }

    public void setUUID(String uuid) { _uuid = uuid; }

    /**
     * Every property key of this reader starts with this prefix, which UemReaders.deleteReader
     * matches to remove them all.
     */
    public String getPropertyKeyPrefix(){ return UemReaders.KEY_READERS + UemReaders.PROP_SEPARATOR + getUUID(); }

    public String getPropertyKey(String subkey) {  return getPropertyKeyPrefix() + UemReaders.PROP_SEPARATOR + subkey; }

    /**
     * A missing key reads as the empty string.
     */
    private String loadProperty(String subkey){ return _prefs.getString(getPropertyKey(subkey), ""); }

    private boolean loadPropertyBool(String subkey){ return _prefs.getBoolean(getPropertyKey(subkey), false); }

    private int loadPropertyInt(String subkey){ return _prefs.getInt(getPropertyKey(subkey), 0); }

    public String loadSearchCode() {
        setSearchCode(loadProperty(UemReaders.SUBKEY_PROP_SEARCH_CODE));
        return getSearchCode();
    }

    public String loadName() {
        setName(loadProperty(UemReaders.SUBKEY_PROP_NAME));
        return getName();
    }

    public String formatTitle(String search_code, String name){
        return formatTitle(getUUID(), search_code, name);
    }

    /**
     * Examples: name Gate with code 12 gives "Gate (12)"; name Gate alone gives "Gate"; code 12
     * alone gives "12"; both empty fall back to the UUID.
     */
    public static String formatTitle(String UUID, String search_code, String name){
        String result = "";

        if (!name.isEmpty() && !search_code.isEmpty())
            search_code = " (" + search_code + ")";

        if (name.isEmpty() && search_code.isEmpty()){
            result = UUID; // Вставляем UUID на место имени
        } else {
            result = name + search_code;
        }

        return result;
    }

    /**
     * Appends the code in brackets only when it is non-empty and not already a substring. ("A1",
     * "B2") gives "A1 (B2)", and ("A1B2", "B2") gives "A1B2". An empty sequence returns the code
     * alone, and nulls count as empty.
     */
    public static String formatCodeSequence(String sequence, String search_code){
        if (sequence == null) sequence = "";
        if (search_code == null) search_code = "";

        String result = search_code; // Если sequence пуст, возвращать search_code

        if (!sequence.isEmpty()){ // Если в последовательности уже присутствует код, он не добавляется
            result = sequence + ((!search_code.isEmpty() && !sequence.contains(search_code)) ? " (" + search_code + ")" : "");
        }

        return result;
    }

    /**
     * Reads name and search code from storage first, so the cached title reflects the currently
     * saved values.
     */
    public String loadTitle(){
        String name = loadName();
        String sequence = loadSearchCode();

        setTitle(formatTitle(sequence, name));

        return getTitle();
    }

    private void saveProperty(String subkey, String value){ _prefs.edit().putString(getPropertyKey(subkey), value).commit(); }

    private void saveProperty(String subkey, boolean value){ _prefs.edit().putBoolean(getPropertyKey(subkey), value).commit(); }

    private void saveProperty(String subkey, int value){ _prefs.edit().putInt(getPropertyKey(subkey), value).commit(); }

    public void saveSearchCode(){
        saveProperty(UemReaders.SUBKEY_PROP_SEARCH_CODE, getSearchCode());
    }

    public void saveName(){
        saveProperty(UemReaders.SUBKEY_PROP_NAME, getName());
    }

    private void deleteProperty(String subkey){
        _prefs.edit().remove(getPropertyKey(subkey)).commit();
    }

    public String getTitle(){ return _title; }

    public void setTitle(String newName) { _title = newName; }

    public String getSearchCode(){
        return _searchCode;
    }

    public void setSearchCode(String newSearchCode){
        _searchCode = newSearchCode;
    }

    public String getName(){
        return _name;
    }

    public void setName(String newName){ _name = newName; }

}
