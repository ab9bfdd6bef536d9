// Remplaçant de Capacitor (le pont entre la page web et les greffons natifs), introuvable ici.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** Objet JSON échangé avec la page ; put renvoie l'objet, sans exception vérifiée. */
public class JSObject extends JSONObject {

    @Override
    public JSObject put(String name, boolean value) {
        return mettre(name, value);
    }

    @Override
    public JSObject put(String name, int value) {
        return mettre(name, value);
    }

    @Override
    public JSObject put(String name, long value) {
        return mettre(name, value);
    }

    public JSObject put(String name, String value) {
        return mettre(name, value);
    }

    private JSObject mettre(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // Capacitor ignores this error, but this stub throws.
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
