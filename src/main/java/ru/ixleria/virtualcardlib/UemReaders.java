/*
 * Keeps the list of readers, stored in the default SharedPreferences as a JSON array of UUIDs
 * under UEM_Readers:UUIDs. Each reader's name and search code sit under its own UUID prefix. init
 * must run before other calls. createReader, addReader and deleteReader reload the list from
 * storage first and save it after. addReader merges a code sequence with a search code and creates
 * a reader unless one already stores that exact result.
 */
package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class UemReaders {

    static final String KEY_READERS = "UEM_Readers";
    static final String SUBKEY_UUID_LIST = "UUIDs";
    static final String PROP_SEPARATOR = ":";
    public static final String SUBKEY_PROP_NAME = "Name";
    public static final String SUBKEY_PROP_SEARCH_CODE = "SearchCode";

    private SharedPreferences _prefs;
    private Context _context;
    private List<UemReader> _rdrList = new ArrayList<UemReader>();

    public void init(Context context){
        _context = context;
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        reloadList();
    }

    public Integer getCount(){
        return _rdrList.size();
    }

    /**
     * Returns null for an out-of-range index.
     */
    public UemReader getAt(int index){
        if (index >= 0 && index < _rdrList.size())
            return _rdrList.get(index);

        return null;
    }

    /**
     * Returns null when no reader has the given UUID.
     */
    public UemReader findByUUID(String uuid){
        UemReader result = null;

        for (UemReader i: _rdrList){
            String _uuid = i.getUUID();
            if (_uuid.equals(uuid)) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * The counter is incremented before the comparison, so the first element yields 0; -1 means
     * the reader is absent.
     */
    public int getIndex(UemReader uemReader){
        int result = -1;
        for (UemReader i: _rdrList){
            result++;
            if (uemReader.getUUID().equals(i.getUUID())) {
                return result;
            }
        }

        return -1;
    }

    public void reloadList(){
        _rdrList.clear();

        try{
            JSONArray jarray = new JSONArray(_prefs.getString(getListPropertyKey(), "[]"));
            String uuid;
            UemReader uemReader;

            for(int i=0; i < jarray.length(); i++){
                uuid = jarray.getString(i);
                uemReader = new UemReader(_context, uuid);
                _rdrList.add(uemReader);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public String[] getUUIDsArray(){
        return getUUIDsList().toArray(new String[0]);
    }

    public ArrayList<String> getUUIDsList(){
        ArrayList<String> result = new ArrayList<>();

        for (UemReader i: _rdrList){
            result.add(i.getUUID());
        }

        return result;
    }

    /**
     * Each title is read fresh from storage through loadTitle and falls back to the UUID when name
     * and code are both empty.
     */
    public String[] loadTitlesArray(){
        String[] result = new String[getCount()];

        int index = 0;
        for (UemReader i: _rdrList){
            result[index] = i.loadTitle();
            index++;
        }

        return result;
    }

    public ArrayList<String> loadTitlesList(){
        ArrayList<String> result = new ArrayList<>();

        for (UemReader i: _rdrList){
            result.add(i.loadTitle());
        }

        return result;
    }

    public void saveList(){
        String flashData = new JSONArray(getUUIDsList()).toString();
        _prefs.edit().putString(getListPropertyKey(), flashData).commit();
    }

    public ArrayList<UemReader> findByMatchingCodeSequence(String sequence){
        ArrayList<UemReader> result = new ArrayList<>();

        if (sequence == null) return result;

        String search_code;

        for (UemReader i: _rdrList){
            search_code = i.loadSearchCode();

            // Empty codes are skipped because an empty string is contained in every sequence.
            // Matching is by substring, so a reader with code B2 matches the sequence A1B2C3.
            if (search_code != null && !search_code.isEmpty())
                if (sequence.contains(search_code)) // Если последовательность содержит код ридера
                {
                    result.add(i);
                }
        }

        return result;
    }

    static String getPropertyKeyPrefix(){
        return KEY_READERS;
    }

    static String getListPropertyKey(){
        return getPropertyKeyPrefix() + PROP_SEPARATOR + SUBKEY_UUID_LIST;
    }

    public UemReader createReader(){
        reloadList();

        UemReader uemReader = new UemReader(_context);
        _rdrList.add(uemReader);
        saveList();

        return uemReader;
    }

    public UemReader addReader(String sequence, String search_code){
        reloadList();

        String fsequence = UemReader.formatCodeSequence(sequence, search_code);

        // The duplicate check compares each stored search code with the formatted sequence
        // exactly; a match makes the method return null without creating anything.
        boolean fAdd = true;

        for (UemReader i: _rdrList){
            i.loadSearchCode();

            if (i.getSearchCode().equals(fsequence))
            {
                fAdd = false;
                break;
            }
        }

        if (fAdd)
        {
            // createReader reloads and saves the list itself and gives the new reader a random
            // UUID.
            UemReader uemReader = createReader();
            saveList();

            uemReader.setSearchCode(fsequence);
            uemReader.saveSearchCode();

            return uemReader;
        }

        return null;
    }

    /**
     * Deletes the reader from the list and every preference key containing its prefix. Pairs
     * pointing to this reader are left alone here; UemReaderPairs.deletePairsWithReader removes
     * them. Always returns true.
     */
    public boolean deleteReader(UemReader uemReader) {
        reloadList();

        // Удалить из списка
        UemReader iRdr = findByUUID(uemReader.getUUID());
        _rdrList.remove(iRdr);
        saveList();

        // Удалить свойства
        SharedPreferences.Editor editor = _prefs.edit();
        for ( Map.Entry<String, ?> entry : _prefs.getAll().entrySet() ){
            if (entry.getKey().contains(uemReader.getPropertyKeyPrefix()))
            {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
        // -> Удалить свойства

        return true;
    }

}
