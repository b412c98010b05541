/*
 * Keeps the list of reader pairs, stored in the default SharedPreferences as a JSON array of UUIDs
 * under UEM_ReaderPairs:UUIDs. Each pair's own properties live under its UUID prefix. init must
 * run first to set the context and preferences. createPair and the delete methods reload the list
 * from storage before changing it and save it afterwards, so changes already saved elsewhere are
 * picked up. The finders read each pair's reader UUID and RSSI from storage on every call.
 */
package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class UemReaderPairs {

    /**
     * Defaults for pairs built from a UUID alone or created by createPair.
     */
    static final Integer DEFAULT_PAIR_RSSI = -99;
    static final Boolean DEFAULT_PAIR_AUTO = true;

    static final String KEY_RDR_PAIRS = "UEM_ReaderPairs";
    private static final String SUBKEY_UUID_LIST = "UUIDs";
    static final String PROP_SEPARATOR = ":";
    static final String SUBKEY_PROP_VC_UUID = "VC_UUID";
    static final String SUBKEY_PROP_READER_UUID = "RDR_UUID";
    public static final String SUBKEY_PROP_RSSI = "RSSI";
    public static final String SUBKEY_PROP_AUTO = "Auto";

    private SharedPreferences _prefs;
    private Context _context;
    private List<UemReaderPair> _pairsList = new ArrayList<UemReaderPair>();

    public void init(Context context){
        _context = context;
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        reloadList();
    }

    public Integer getCount(){
        return _pairsList.size();
    }

    /**
     * Out-of-range indexes return an empty string.
     */
    public String getUUID(int index){
        if (index < 0 || index >= _pairsList.size())
            return "";

        return _pairsList.get(index).getUUID();
    }

    public List<UemReaderPair> findAllWithReader(UemReader uemReader) {
        List<UemReaderPair> result = new ArrayList<>();

        for (UemReaderPair i: _pairsList){
            String uuid = i.loadReaderUUID();
            if (uuid.equals(uemReader.getUUID()))
                result.add(i);
        }

        return result;
    }

    /**
     * A pair matches when its reader UUID equals the given reader's and the measured RSSI is at
     * least the pair's threshold. Against a threshold of -70, a measured -60 matches and -80 does
     * not.
     */
    public List<UemReaderPair> findAllWithReader(UemReader uemReader, int RSSI) {
        List<UemReaderPair> result = new ArrayList<>();

        for (UemReaderPair i: _pairsList){
            String uuid = i.loadReaderUUID();
            int rssi =  i.loadRSSI();
            if (uuid.equals(uemReader.getUUID()) && RSSI >= rssi)
                result.add(i);
        }

        return result;
    }

    /**
     * Same test as above, but returns the first match in list order, or null.
     */
    public UemReaderPair findFirstWithReader(UemReader uemReader, int RSSI) {
        UemReaderPair result = null;

        for (UemReaderPair i: _pairsList){
            String uuid = i.loadReaderUUID();
            int rssi =  i.loadRSSI();
            if (uuid.equals(uemReader.getUUID()) && RSSI >= rssi) {
                result = i;
                break;
            }
        }

        return result;
    }

    public UemReaderPair findByUUID(String uuid){
        UemReaderPair result = null;

        for (UemReaderPair i: _pairsList){
            String _uuid = i.getUUID();
            if (uuid.equals(_uuid)) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * If the stored JSON cannot be parsed, the stack trace is printed and the list keeps only the
     * entries read before the failure, possibly none.
     */
    public void reloadList(){
        _pairsList.clear();

        try{
            JSONArray jarray = new JSONArray(_prefs.getString(getListPropertyKey(), "[]"));
            String uuid;
            UemReaderPair pair;

            for(int i=0; i < jarray.length(); i++){
                uuid = jarray.getString(i);
                pair = new UemReaderPair(_context, uuid);
                _pairsList.add(pair);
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

        for (UemReaderPair i: _pairsList){
            result.add(i.getUUID());
        }

        return result;
    }

    public void saveList(){
        String uuidArrayJson = new JSONArray(getUUIDsList()).toString();
        _prefs.edit().putString(getListPropertyKey(), uuidArrayJson).commit();
    }

    static String getPropertyKeyPrefix(){
        return KEY_RDR_PAIRS;
    }

    static String getListPropertyKey(){
        return getPropertyKeyPrefix() + PROP_SEPARATOR + SUBKEY_UUID_LIST;
    }

    /**
     * Saves only the auto flag and RSSI. The card and reader UUIDs stay unset until the caller
     * sets and saves them through the pair itself.
     */
    public UemReaderPair createPair(){
        reloadList();

        UemReaderPair pair = new UemReaderPair(_context);
        _pairsList.add(pair);
        saveList();

        pair.saveAutoActivate();
        pair.saveRSSI();

        return pair;
    }

    public void deletePairsWithReader(UemReader uemReader) {
        reloadList();

        // deletePair перезагружает список, поэтому обходим копию
        for (UemReaderPair i: new ArrayList<>(_pairsList)){
            String uuid = i.loadReaderUUID();
            if (uuid.equals(uemReader.getUUID()))
                deletePair(i);
        }
    }

    public void deletePairsWithCard(UemVirtualCard uemVirtualCard) {
        reloadList();

        // deletePair перезагружает список, поэтому обходим копию
        for (UemReaderPair i: new ArrayList<>(_pairsList)){
            String uuid = i.loadVCuuid();
            if (uuid.equals(uemVirtualCard.getUUID()))
                deletePair(i);
        }
    }

    /**
     * Removes the pair by UUID from the reloaded list, saves the list, then deletes every
     * preference key containing the pair's prefix. A UUID absent from the list is still cleared
     * from storage, and the method returns true in every case.
     */
    public Boolean deletePair(UemReaderPair pair){
        reloadList();

        // Удалить из списка
        UemReaderPair iPair = findByUUID(pair.getUUID());
        _pairsList.remove(iPair);
        saveList();

        // Удалить свойства
        SharedPreferences.Editor editor = _prefs.edit();
        for ( Map.Entry<String, ?> entry : _prefs.getAll().entrySet() ){
            if (entry.getKey().contains(pair.getPropertyKeyPrefix()))
            {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
        // -> Удалить свойства

        return true;
    }

}
