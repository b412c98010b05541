/*
 * Keeps an in-memory list of links between infrastructures and virtual cards; their UUIDs are
 * stored as a JSON array in the default SharedPreferences, while each link keeps its own settings
 * under keys prefixed by its UUID. init sets the context and preferences and loads the list, so it
 * must run before any method that touches storage. The search methods read each link's settings
 * from storage on every call. Create and delete reload the list first, change it, then write the
 * UUID array back.
 */
package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * Класс для хранения списка взаимосвязей Контроллеров Инфраструктуры
 * с Виртуальными картами
 */
public class UemInfrastructureLinks {

    /**
     * Список взаимосвязей (класс UemInfrastructureLink)
     */
    private List<UemInfrastructureLink> _links;
    private Context _context;

    static final String KEY_INF_LINKS = "UEM_InfrastructureLinks";
    static final String PROP_SEPARATOR = ":";
    static final String SUBKEY_PROP_VC_UUID = "VC_UUID";
    static final String SUBKEY_PROP_INF_ID = "Inf_ID";
    public static final String SUBKEY_PROP_RSSI = "RSSI";
    public static final String SUBKEY_PROP_AUTO = "Auto";
    private static final String SUBKEY_UUID_LIST = "UUIDs";

    /**
     * The default is negative because links hold RSSI as a negative number and store it negated.
     */
    static final Integer DEFAULT_LINK_RSSI = -99;
    static final Boolean DEFAULT_LINK_AUTO = true;

    private SharedPreferences _prefs;

    public UemInfrastructureLinks() {
        _links = new ArrayList<>();
    }

    public void init(Context context) {
        _context = context;
        _prefs = PreferenceManager.getDefaultSharedPreferences(_context);
        reloadList();
    }

    // Количество записанных взаимосвязей
    public Integer getCount() {
        return _links.size();
    }

    public String[] getUUIDsArray() {
        return getUUIDsList().toArray(new String[0]);
    }

    public ArrayList<String> getUUIDsList() {
        ArrayList<String> rv = new ArrayList<>();
        for (UemInfrastructureLink link : _links) {
            rv.add(link.getUUID());
        }
        return rv;
    }

    public String getUUID(int index) {
        // An out-of-range index yields an empty string rather than null or an exception.
        if (index < 0 || index >= _links.size()) return "";
        return _links.get(index).getUUID();
    }

    public List<UemInfrastructureLink> findAllWithInfrastructure(UemInfrastructure inf) {
        List<UemInfrastructureLink> rv = new ArrayList<>();
        if (inf == null) return rv;
        for (UemInfrastructureLink link : _links) {
            // loadInfrastructureID returns an empty string for a missing key, so equals is never
            // called on null here.
            if (link.loadInfrastructureID().equals(inf.getID())) rv.add(link);
        }
        return rv;
    }

    public List<UemInfrastructureLink> findAllWithInfrastructure(UemInfrastructure inf, int rssi) {
        List<UemInfrastructureLink> rv = new ArrayList<>();
        if (inf == null) return rv;
        for (UemInfrastructureLink link : _links) {
            String infID = link.loadInfrastructureID();
            int linkRssi = link.loadRSSI();
            // A link matches when the observed RSSI is at least its threshold: with a threshold of
            // -70, a reading of -65 matches and -80 does not.
            if (infID.equals(inf.getID()) && (rssi >= linkRssi)) rv.add(link);
        }
        return rv;
    }

    public UemInfrastructureLink findFirstWithInfrastructure(UemInfrastructure inf, int rssi) {
        if (inf == null) return null;
        for (UemInfrastructureLink link : _links) {
            String infID = link.loadInfrastructureID();
            int linkRssi = link.loadRSSI();
            if (infID.equals(inf.getID()) && (rssi >= linkRssi)) return link;
        }
        return null;
    }

    public UemInfrastructureLink findByUUID(String uuid) {
        for (UemInfrastructureLink link : _links) {
            if (uuid.equals(link.getUUID())) return link;
        }
        return null;
    }

    public void reloadList() {
        _links.clear();
        try {
            // A missing key parses as an empty array. On a parse error the exception is only
            // printed, and the list keeps whatever entries were added before the failure.
            JSONArray jsonArray = new JSONArray(_prefs.getString(getListPropertyKey(), "[]"));

            for (int i = 0; i < jsonArray.length(); i++) {
                String uuid = jsonArray.getString(i);
                // Only the UUID is restored; the other fields stay at constructor defaults until
                // the link's load methods read them.
                UemInfrastructureLink link = new UemInfrastructureLink(_context, uuid);
                _links.add(link);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveList() {
        String uuidArrayJson = new JSONArray(getUUIDsList()).toString();
        _prefs.edit().putString(getListPropertyKey(), uuidArrayJson).commit();
    }

    static String getListPropertyKey() {
        // Resolves to "UEM_InfrastructureLinks:UUIDs".
        return getPropertyKeyPrefix() + PROP_SEPARATOR + SUBKEY_UUID_LIST;
    }

    public UemInfrastructureLink createLink() {
        reloadList();
        // Reloading first makes saveList append to what is currently stored rather than to a stale
        // in-memory list.
        UemInfrastructureLink link = new UemInfrastructureLink(_context);
        _links.add(link);
        saveList();
        // RSSI and the auto flag are written with their defaults, stored as 99 and true. The card
        // UUID and infrastructure ID are left for the caller to set and save.
        link.saveAutoActivate();
        link.saveRSSI();
        return link;
    }

    public void deleteLinksWithInfrastructure(UemInfrastructure deletedInf) {
        reloadList();
        // перебор копии: deleteLink перезагружает список
        for (UemInfrastructureLink link : new ArrayList<>(_links)) {
            if (link.loadInfrastructureID().equals(deletedInf.getID()))
                deleteLink(link);
        }
    }

    public void deleteLinksWithCard(UemVirtualCard deletedCard) {
        reloadList();
        // перебор копии: deleteLink перезагружает список
        for (UemInfrastructureLink link : new ArrayList<>(_links)) {
            if (link.loadVCuuid().equals(deletedCard.getUUID()))
                deleteLink(link);
        }
    }

    public boolean deleteLink(UemInfrastructureLink deletedLink) {
        reloadList();
        // findByUUID returns null when the link is no longer listed; removing null then leaves the
        // list unchanged.
        _links.remove(findByUUID(deletedLink.getUUID()));
        saveList();
        SharedPreferences.Editor editor = _prefs.edit();
        // Removes every key that contains the link's prefix (links key, separator, UUID), clearing
        // all of that link's stored settings.
        for(Map.Entry<String, ?> entry : _prefs.getAll().entrySet()) {
            if (entry.getKey().contains(deletedLink.getPropertyKeyPrefix()))
                editor.remove(entry.getKey());
        }
        editor.commit();
        return true;
    }

    static String getPropertyKeyPrefix() {
        return KEY_INF_LINKS;
    }


}
