/*
 * Starts MainActivity under Robolectric through Page and checks that both plugins answer by name
 * through its bridge. Each plugin gets one call, judged by a key in the result or by the refusal
 * code.
 */
package com.zenmenia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Démarrage : MainActivity construit le pont, et les deux greffons y répondent sous leur nom. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void lesDeuxGreffonsRepondentParLePont() throws Exception {
        Page page = new Page();

        // The bridge refuses an unknown plugin or method with UNIMPLEMENTED and a null result, so
        // finding autorise shows the call reached MiseAJour.
        Page.Reponse maj = page.appeler("MiseAJour", "peutInstaller", Page.json());
        assertTrue(maj.result().has("autorise"));

        Page.Reponse partage = page.appeler("Partage", "partager", Page.json("texte", ""));
        // The code vide comes from Partage itself and not from the bridge.
        assertEquals("vide", partage.code());
    }
}
