// Remplaçant de Capacitor (le pont entre la page web et les greffons natifs), introuvable ici.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/** Activité qui porte le pont ; les greffons s'enregistrent avant onCreate. */
public class BridgeActivity extends Activity {

    private final List<Class<? extends Plugin>> classes = new ArrayList<>();
    private Bridge bridge;

    public void registerPlugin(Class<? extends Plugin> classe) {
        classes.add(classe);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike Capacitor, this stub loads no WebView.
        bridge = new Bridge(this, classes);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
