/*
 * Keeps a request's custom headers and applies them to a connection after four fixed headers, with
 * the User-Agent value supplied by the subclass.
 */
package com.obrinex.core.net;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

public abstract class RequestProperties {

    /**
     * Keys are case-sensitive, so "content-type" and "Content-Type" are stored as two separate
     * entries.
     */
    private Map<String, String> collection = new HashMap<>();

    private void addToConnectionDefaultProperties(HttpURLConnection connection){
        connection.setRequestProperty("X-Terrasoft-Mobile", "true");
        connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        connection.setRequestProperty("X-Request-Source", "ajax-provider");
        connection.setRequestProperty("User-Agent", getUserAgent());
    }

    /**
     * The fixed headers go first, so a custom entry with the same name replaces them, since
     * setRequestProperty overwrites existing values.
     */
    void addToConnection(HttpURLConnection connection){
        // Set default values
        addToConnectionDefaultProperties(connection);

        // Set custom headers added to collection
        for (Map.Entry<String, String> entry : this.collection.entrySet()) {
            connection.setRequestProperty(entry.getKey(), entry.getValue());
        }
    }

    public void put(String key, String value) {
        this.collection.put(key, value);
    }

    public void remove(String key) {
        this.collection.remove(key);
    }

    public String get(String key) {
        return this.collection.get(key);
    }

    protected abstract String getUserAgent();
}
