package com.zenmenia.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Activité principale : le pont Capacitor avec les greffons de l'appli.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Les greffons sont enregistrés avant super.onCreate(), qui construit le pont.
        registerPlugin(MiseAJourPlugin.class);
        registerPlugin(PartagePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
