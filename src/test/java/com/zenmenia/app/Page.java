package com.zenmenia.app;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Appelle les greffons comme la page : par le pont de MainActivity, lancée sous Robolectric. */
final class Page {

    /**
     * On resolve, message and code are null; on reject, result is null.
     */
    record Reponse(JSObject result, String message, String code) {}

    final MainActivity activite;

    Page() {
        // FileProvider garde en statique les dossiers de la première appli vue ; Robolectric en
        // crée une à chaque test, avec son propre cache.
        try {
            // "sCache" is a private androidx field; if it is renamed, every Page fails with
            // IllegalStateException.
            Field chemins = FileProvider.class.getDeclaredField("sCache");
            chemins.setAccessible(true);
            ((Map<?, ?>) chemins.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // setup() runs onCreate, so the bridge exists before the first call.
        activite = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Appelle la méthode et attend sa réponse, même rendue depuis un autre fil. */
    Reponse appeler(String greffon, String methode, JSObject donnees) throws Exception {
        CompletableFuture<Reponse> reponse = new CompletableFuture<>();
        activite.getBridge().callPluginMethod(greffon, methode,
                new PluginCall(donnees, (r, m, c) -> reponse.complete(new Reponse(r, m, c))));
        // If the plugin never answers, this throws TimeoutException after 30 seconds.
        return reponse.get(30, TimeUnit.SECONDS);
    }

    /** addListener de la page : les données de chaque évènement reçu. */
    List<JSObject> ecouter(String greffon, String evenement) {
        // Events can arrive from the plugin's thread while the test reads the list.
        List<JSObject> recus = new CopyOnWriteArrayList<>();
        activite.getBridge().callPluginMethod(greffon, "addListener",
                new PluginCall(json("eventName", evenement), (r, m, c) -> recus.add(r)));
        return recus;
    }

    static JSObject json(String... clesEtValeurs) {
        JSObject o = new JSObject();
        // Arguments go in key and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last key.
        for (int i = 0; i < clesEtValeurs.length; i += 2) o.put(clesEtValeurs[i], clesEtValeurs[i + 1]);
        return o;
    }
}
