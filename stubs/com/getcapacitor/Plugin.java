// Remplaçant de Capacitor (le pont entre la page web et les greffons natifs), introuvable ici.
package com.getcapacitor;

import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base des greffons : le contexte de l'activité et les évènements vers la page. */
public class Plugin {

    private Bridge bridge;
    private final Map<String, List<PluginCall>> ecouteurs = new ConcurrentHashMap<>();

    void setBridge(Bridge bridge) {
        this.bridge = bridge;
    }

    public Context getContext() {
        return bridge.getActivity();
    }

    /** La page s'abonne à l'évènement eventName ; l'appel reste gardé pour chaque envoi. */
    @PluginMethod
    public void addListener(PluginCall call) {
        ecouteurs.computeIfAbsent(call.getString("eventName", ""), k -> new CopyOnWriteArrayList<>()).add(call);
    }

    protected void notifyListeners(String eventName, JSObject data) {
        List<PluginCall> appels = ecouteurs.get(eventName);
        if (appels != null) for (PluginCall appel : appels) appel.resolve(data);
    }
}
