// Remplaçant de Capacitor (le pont entre la page web et les greffons natifs), introuvable ici.
package com.getcapacitor;

import android.app.Activity;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Le pont : crée les greffons enregistrés et leur passe les appels de la page. */
public class Bridge {

    private final Activity activity;
    private final Map<String, Plugin> greffons = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> classes) {
        this.activity = activity;
        for (Class<? extends Plugin> classe : classes) {
            try {
                Plugin greffon = classe.getDeclaredConstructor().newInstance();
                greffon.setBridge(this);
                greffons.put(classe.getAnnotation(CapacitorPlugin.class).name(), greffon);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Greffon impossible à créer : " + classe.getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return activity;
    }

    /** Lance la méthode methodName du greffon pluginName ; inconnue, l'appel est refusé. */
    public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
        Plugin greffon = greffons.get(pluginName);
        Method methode = null;
        if (greffon != null) {
            try {
                methode = greffon.getClass().getMethod(methodName, PluginCall.class);
            } catch (NoSuchMethodException e) {
                // Refusé ci-dessous.
            }
        }
        if (methode == null || !methode.isAnnotationPresent(PluginMethod.class)) {
            call.reject("Méthode inconnue : " + pluginName + "." + methodName, "UNIMPLEMENTED");
            return;
        }
        try {
            // This runs the method on the caller's thread, unlike Capacitor, which posts each call
            // to the bridge's handler thread.
            methode.invoke(greffon, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()), null);
        } catch (IllegalAccessException e) {
            call.reject(e.toString(), null);
        }
    }
}
