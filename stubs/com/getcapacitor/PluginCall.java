/*
 * Stand-in for Capacitor's PluginCall: one call from the web layer, with its options. It records
 * what the plugin resolved (every resolve, since a listener's call stays open for each event) or
 * the message it rejected with.
 */
package com.getcapacitor;

import java.util.ArrayList;
import java.util.List;

public class PluginCall {
    private final JSObject data;
    private final List<JSObject> results = new ArrayList<>();
    private String errorMessage;

    public PluginCall(JSObject data) {
        this.data = data;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        results.add(result);
    }

    public void reject(String message) {
        errorMessage = message;
    }

    public List<JSObject> getResults() {
        return results;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
