package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Keeps the list of virtual cards as a JSON array of card UUIDs under the preference key
 * "UEM_VirtualCards:UUIDs" and holds one UemVirtualCard per UUID in memory. reloadList rebuilds
 * the in-memory list from storage. saveList writes it back, and create and delete each reload
 * first so changes made elsewhere are not lost. Card properties live under per-card keys that
 * UemVirtualCard builds from the same prefix and separator, which is how deleteVirtualCard finds
 * them.
 */
public class UemVirtualCards {

    public static final int DEFAULT_VC_RSSI = -99;
    static final Boolean DEFAULT_VC_AUTO = true;

    static final String KEY_VIRTUAL_CARDS = "UEM_VirtualCards";
    private static final String SUBKEY_UUID_LIST = "UUIDs";
    static final String PROP_SEPARATOR = ":";
    public static final String SUBKEY_PROP_NAME = "Name";
    public static final String SUBKEY_PROP_RSSI = "RSSI";
    public static final String SUBKEY_PROP_AUTO = "Auto";

    private SharedPreferences _prefs;
    private Context _context;
    private List<UemVirtualCard> _vcList = new ArrayList<UemVirtualCard>();

    /**
     * Must be called before any other method, since the preferences and context it stores are used
     * by all of them.
     */
    public void init(Context context){
        _context = context;
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        reloadList();
    }

    public Integer getCount(){
        return _vcList.size();
    }

    /**
     * Out-of-range indices, including -1 from getIndexByUUID, give null.
     */
    public UemVirtualCard getByIndex(int index){
        if (index >= 0 && index < _vcList.size())
            return _vcList.get(index);

        return null;
    }

    public UemVirtualCard findByUUID(String uuid){
        return getByIndex(getIndexByUUID(uuid));
    }

    public int getIndexByUUID(String uuid){
        for (int i = 0; i < _vcList.size(); i++){
            if (_vcList.get(i).getUUID().equals(uuid))
                return i;
        }

        return -1;
    }

    public UemVirtualCard findByName(String name){
        for (UemVirtualCard i: _vcList){
            // Reads each card's name from storage and leaves it in the card's field. The first
            // card with an equal name wins.
            if (i.loadName().equals(name))
                return i;
        }

        return null;
    }

    public void reloadList(){
        _vcList.clear();

        try{
            // A missing list reads as "[]", so a new installation starts with no cards.
            JSONArray jarray = new JSONArray(_prefs.getString(getListPropertyKey(), "[]"));

            for(int i=0; i < jarray.length(); i++){
                _vcList.add(new UemVirtualCard(_context, jarray.getString(i)));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public String[] getUUIDsArray(){
        return getUUIDsList().toArray(new String[0]);
    }

    private ArrayList<String> getUUIDsList(){
        ArrayList<String> result = new ArrayList<>();

        for (UemVirtualCard i: _vcList){
            result.add(i.getUUID());
        }

        return result;
    }

    public String[] getNamesArray(){
        return getNamesList().toArray(new String[0]);
    }

    public ArrayList<String> getNamesList(){
        ArrayList<String> result = new ArrayList<>();

        for (UemVirtualCard i: _vcList){
            result.add(i.loadName());
        }

        return result;
    }

    public void saveList(){
        // Only UUIDs are stored here; each card's properties are saved separately under its own
        // keys.
        String flashData = new JSONArray(getUUIDsList()).toString();
        _prefs.edit().putString(getListPropertyKey(), flashData).commit();
    }

    static String getPropertyKeyPrefix(){
        return KEY_VIRTUAL_CARDS;
    }

    public static String getListPropertyKey(){
        return getPropertyKeyPrefix() + PROP_SEPARATOR + SUBKEY_UUID_LIST;
    }

    public UemVirtualCard createVirtualCard(){
        // Reloading first keeps cards saved by another instance since init.
        reloadList();

        UemVirtualCard card = new UemVirtualCard(_context);
        _vcList.add(card);
        saveList();

        // Stores the card's default auto-activation flag and RSSI so that later loads do not fall
        // back to the stored-value defaults.
        card.saveAutoActivate();
        card.saveRSSI();

        return card;
    }

    public boolean deleteVirtualCard(UemVirtualCard card) {
        reloadList();

        // Удалить из списка
        _vcList.remove(findByUUID(card.getUUID()));
        saveList();

        // Удалить свойства
        SharedPreferences.Editor editor = _prefs.edit();
        for ( Map.Entry<String, ?> entry : _prefs.getAll().entrySet() ){
            // The trailing separator limits the match to this card's keys, not those of a card
            // whose UUID merely begins with the same text.
            if (entry.getKey().startsWith(card.getPropertyKeyPrefix() + PROP_SEPARATOR))
            {
                editor.remove(entry.getKey());
            }
        }
        editor.commit();
        // -> Удалить свойства

        return true;
    }
}
