/*
 * Keeps one DBEngine per name in a static map, creating each lazily through ApplicationContext the
 * first time it is requested, and closing and removing it on destroy. The no-argument getInstance
 * and destroy act on the engine named "default".
 */
package com.obrinex.core.db;

import com.obrinex.core.ApplicationContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBEngineManager {

    private static final String DEFAULT_ENGINE_NAME = "default";

    private static final Map<String, DBEngine> items = new HashMap<String, DBEngine>();

    private static DBEngine createInstance() {
        return ApplicationContext.createDBEngine();
    }

    public static DBEngine getInstance() {
        return getInstance(DEFAULT_ENGINE_NAME);
    }

    /**
     * Synchronized so that two threads asking for a new name cannot both create an engine;
     * repeated calls return the same engine, and a destroyed name gets a fresh one on its next
     * request.
     */
    public static synchronized DBEngine getInstance(String name) {
        if (items.containsKey(name)) {
            return items.get(name);
        } else {
            DBEngine dbEngine = createInstance();
            items.put(name, dbEngine);
            return dbEngine;
        }
    }

    /**
     * Names not in the map are ignored.
     */
    public static synchronized void destroy(String name) {
        if (items.containsKey(name)) {
            items.get(name).close();
            items.remove(name);
        }
    }

    public static void destroy() {
        destroy(DEFAULT_ENGINE_NAME);
    }

    public static synchronized void destroyAll() {
        // Iterate over a copy, since destroy removes entries from the map
        for (String name : new ArrayList<String>(items.keySet())) {
            destroy(name);
        }
    }
}
