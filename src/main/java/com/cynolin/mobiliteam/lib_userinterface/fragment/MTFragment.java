package com.cynolin.mobiliteam.lib_userinterface.fragment;

import android.app.Fragment;
import android.content.SharedPreferences;

import com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Class: MTFragment<br>
 * This abstract class provides two methods <br>1.) getName() --to get the name of Fragment.<br>
 *     2.) getKey() to get the Enum Key.<br>
 */

public abstract class MTFragment extends Fragment {

    public SharedPreferences getSpref() {
        return spref;
    }

    public void setSpref(SharedPreferences spref) {
        this.spref = spref;
    }

    /**
     * Stays null until setSpref is called, as does dbHandler until setDbHandler.
     */
    protected SharedPreferences spref;


    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        // Keeps the caller's map itself, not a copy. Passing null makes getData and hasData throw
        // NullPointerException.
        this.dataMap = dataMap;
    }


    /**
     * Data passed from another fragment, stored by key.
     */
    public Map<String,Object> dataMap = new HashMap<String, Object>();

    public DatabaseHandler getDbHandler() {
        return dbHandler;
    }

    public void setDbHandler(DatabaseHandler dbHandler) {
        this.dbHandler = dbHandler;
    }


    /**
     * Database object for the fragment.
     */
    protected DatabaseHandler dbHandler;

    /**
     * This method is used to retrieve Object from the Map
     * @param key Name/Key to find, how this object was added.
     * @return the stored object, or an empty String if the key is absent
     */
    public Object getData(String key){
        // A key stored with a null value returns null, not "". Use hasData() to tell a missing key
        // from a stored empty string.
        return this.dataMap.containsKey(key)?this.dataMap.get(key):"";
    }

    /**
     * If There's some data from another fragment
     * @param key unique key based on callee fragment
     * @return yes/no
     */
    public boolean hasData(String key){
        return this.dataMap.containsKey(key);
    }

    /**
     * @return Name of the Fragment
     */
    public abstract String getName();

    /**
     * @return Enum from Type Specified
     */
    public abstract FragmentType getKey();

    /**
     * If this fragment should be added as menu fragment
     */
    protected boolean isMenu;
    public boolean isMenu() {
        return isMenu;
    }
    public void setMenu(boolean isMenu) {
        this.isMenu = isMenu;
    }

    protected IFormUploaderService getService(){
        // The host activity must implement IResourceProvider, or this cast throws
        // ClassCastException. getActivity() is null before attach and after detach.
        return ((IResourceProvider)this.getActivity()).getFormUploderService();
    }

}
