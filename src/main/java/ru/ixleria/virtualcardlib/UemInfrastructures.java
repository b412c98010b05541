/*
 * Keeps an in-memory list of infrastructure records that mirrors default SharedPreferences, where
 * the records are stored as a JSON array of ID strings under one composite key. init must run
 * first, because it stores the context and preferences that every load and save uses. Lookups and
 * the ID, name and title arrays all read _infList. addInfrastructure and deleteInfrastructure
 * reload from preferences before they change the list and write it back, so the stored array wins
 * over the in-memory list.
 */
package ru.ixleria.virtualcardlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

@SuppressWarnings("WeakerAccess")
public class UemInfrastructures {

	static final String KEY_INFRASTRUCTURES = "UEM_Infrastructures";
	private static final String SUBKEY_ID_LIST = "IDs";

	static final String PROP_SEPARATOR = ":";
	public static final String SUBKEY_PROP_NAME = "Name";

	/**
	 * Order follows the stored JSON array, so the positions used by getByPos and getIndex are
	 * positions in that array.
	 */
	public List<UemInfrastructure> _infList = new ArrayList<>();
	private SharedPreferences _prefs;
	private Context _context;

	public void init(Context context) {
		this._context = context;
		this._prefs = PreferenceManager.getDefaultSharedPreferences(context);
		reloadList();
	}

	public Integer getCount() {
		return this._infList.size();
	}

	public UemInfrastructure getByPos(int i) {
		if (i < 0 || i >= this._infList.size())
			return null;
		return this._infList.get(i);
	}

	public UemInfrastructure findByID(String id) {
		if (id == null)
			return null;

		for (UemInfrastructure inf : this._infList) {
			String curInfID = inf.getID();
			if (curInfID == null)
				continue;

			if (id.equals(curInfID))
				return inf;
		}
		return null;
	}

	public int getIndex(UemInfrastructure inf) {
		return this._infList.indexOf(inf);
	}

	/**
	 * A missing key reads as "[]" and gives an empty list; because clear runs before the try, a
	 * parse failure leaves only the entries read before the bad element.
	 */
	public void reloadList() {
		this._infList.clear();

		try {
			JSONArray jsonIDArr = new JSONArray(_prefs.getString(getListPropertyKey(), "[]"));
			for (int i = 0; i < jsonIDArr.length(); i++) {
				String curID = jsonIDArr.getString(i);
				UemInfrastructure inf = new UemInfrastructure(_context, curID);
				this._infList.add(inf);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String[] getIDsArray() {
		return this.getIDsList().toArray(new String[0]);
	}

	public ArrayList<String> getIDsList() {
		ArrayList<String> ids = new ArrayList<>();
		for (UemInfrastructure inf : this._infList) {
			ids.add(inf.getID());
		}
		return ids;
	}


	public String[] getNamesArray() {
		return getNamesList().toArray(new String[this._infList.size()]);
	}

	private ArrayList<String> getNamesList() {
		ArrayList<String> names = new ArrayList<>();
		for (UemInfrastructure inf : this._infList) {
			names.add(inf.loadName());
		}
		return names;
	}

	public String[] getTitlesArray() {
		return getTitlesList().toArray(new String[this._infList.size()]);
	}

	private ArrayList<String> getTitlesList() {
		ArrayList<String> titles = new ArrayList<>();
		for (UemInfrastructure inf : this._infList) {
			titles.add(inf.loadTitle());
		}
		return titles;
	}


	public void saveList() {
		JSONArray jsonIDArr = new JSONArray(getIDsList());
		String jsonIDArrStr = jsonIDArr.toString();

		// commit() writes synchronously and fires registered change listeners; the NFC service's
		// listener reloads its own copy when this key changes.
		this._prefs.edit().putString(getListPropertyKey(), jsonIDArrStr).commit();
	}

	/**
	 * Builds "UEM_Infrastructures" + ":" + "IDs", giving "UEM_Infrastructures:IDs".
	 */
	static String getListPropertyKey() {
		return getPropertyKeyPrefix() + PROP_SEPARATOR + SUBKEY_ID_LIST;
	}

	static String getPropertyKeyPrefix() {
		return KEY_INFRASTRUCTURES;
	}

	public boolean addInfrastructure(String infrastructureID) {
		// Reloading first lets the duplicate check see IDs saved by another instance; a duplicate
		// returns false and writes nothing.
		this.reloadList();
		UemInfrastructure newInf = new UemInfrastructure(_context, infrastructureID);

		for (UemInfrastructure inf : this._infList) {
			if (inf.getID().equals(newInf.getID())) {
				return false;
			}
		}

		this._infList.add(newInf);
		this.saveList();

		return true;
	}

	public Boolean deleteInfrastructure(UemInfrastructure inf) {
		// Looks the record up again by ID after the reload, because the caller's object may come
		// from an older list; if the ID is absent, remove(null) changes nothing, but the list is
		// still saved, the name is deleted and true is returned.
		this.reloadList();
		UemInfrastructure curInf = this.findByID(inf.getID());

		this._infList.remove(curInf);
		this.saveList();

		inf.deleteName();
		return true;
	}
}
