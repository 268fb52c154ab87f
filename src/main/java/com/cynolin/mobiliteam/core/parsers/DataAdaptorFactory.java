/*
 * Lazily built singleton that maps adaptor type names to DataAdaptor instances; only PROFILE is
 * registered, and building the factory constructs a ProfileDataAdaptor, whose DataAdaptor
 * constructor registers the widget parsers.
 */
package com.cynolin.mobiliteam.core.parsers;

import java.util.HashMap;
import java.util.Map;

public class DataAdaptorFactory {

    public static final String PROFILE = "PROFILE";

    private static DataAdaptorFactory factory;
    
    private Map<String, DataAdaptor> dataAdaptors;
    
    private DataAdaptorFactory() {
        dataAdaptors = new HashMap<String, DataAdaptor>();
        dataAdaptors.put(PROFILE, new ProfileDataAdaptor());
        
    }
    
    public static DataAdaptorFactory getInstance() {
        if(factory == null) {
            factory = new DataAdaptorFactory();
        }
        return factory;
    }
    
    /**
     * Returns null for any type other than PROFILE.
     */
    public DataAdaptor getDataAdaptor(String type) {
        if(dataAdaptors.containsKey(type)) {
            return dataAdaptors.get(type);
        }
        else
        {
            return null;
        }
    }
    
    
}
