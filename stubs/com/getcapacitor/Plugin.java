/*
 * Stand-in for Capacitor's Plugin: the base of a native plugin that the bridge loads. It keeps the
 * listeners that the web layer adds per event name; notifyListeners resolves each of them with the
 * event's data, and a retained event with no listener yet waits for the first one.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, JSObject> retained = new HashMap<>();

    public void load() {}

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    public boolean hasListeners(String eventName) {
        List<PluginCall> calls = listeners.get(eventName);
        return calls != null && !calls.isEmpty();
    }

    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        if (!hasListeners(eventName)) {
            if (retainUntilConsumed) retained.put(eventName, data);
            return;
        }
        for (PluginCall call : listeners.get(eventName)) call.resolve(data);
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName", "");
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        JSObject data = retained.remove(eventName);
        if (data != null) call.resolve(data);
    }
}
