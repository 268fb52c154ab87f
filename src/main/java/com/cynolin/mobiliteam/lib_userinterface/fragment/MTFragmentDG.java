package com.cynolin.mobiliteam.lib_userinterface.fragment;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.cynolin.mobiliteam.core.exception.DataNotFoundException;
import com.cynolin.mobiliteam.lib_communication.services.IFormUploaderService;
import com.cynolin.mobiliteam.lib_persistence.DatabaseHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Class: MTFragmentDG<br>
 * This abstract class provides methods getData(key) and hasData(key) from the HashMap<br>
 * and abstract methods getName() and getKey().<br>
 */

public abstract class MTFragmentDG extends Fragment {

    public SharedPreferences getSpref() {
        return spref;
    }

    public void setSpref(SharedPreferences spref) {
        this.spref = spref;
    }

    /**
     * Stays null until setSpref is called. dbHandler likewise stays null until setDbHandler.
     */
    protected SharedPreferences spref;


    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        // The given map is kept by reference. A null map makes getData and hasData throw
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
     * @return the stored object
     * @throws DataNotFoundException if the key is absent
     */
    public Object getData(String key) throws DataNotFoundException {
        // Tests containsKey rather than a null result from get, so a key stored with a null value
        // returns null instead of throwing.
        if(this.dataMap.containsKey(key)){
            return this.dataMap.get(key);
        }else{
            // Unlike MTFragment.getData, a missing key is an exception here, not "". Call hasData
            // first to avoid it.
            throw new DataNotFoundException("No Data Found for Key : "+key);
        }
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
        // ClassCastException. Before attach and after detach getActivity() returns null.
        return ((IResourceProvider)this.getActivity()).getFormUploderService();
    }

}
