// Remplaçant de Capacitor (le pont entre la page web et les greffons natifs), introuvable ici.
package com.getcapacitor;

/** Un appel de la page : ses paramètres, et à qui rendre sa réponse. */
public class PluginCall {

    /** Reçoit la réponse : result à la résolution, message et code au refus. */
    public interface Listener {
        void response(JSObject result, String message, String code);
    }

    private final JSObject data;
    private final Listener listener;

    public PluginCall(JSObject data, Listener listener) {
        this.data = data;
        this.listener = listener;
    }

    public String getString(String name, String defaultValue) {
        Object valeur = data.opt(name);
        return valeur instanceof String ? (String) valeur : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        listener.response(result, null, null);
    }

    public void reject(String message, String code) {
        listener.response(null, message, code);
    }
}
