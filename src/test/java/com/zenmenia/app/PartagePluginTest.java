/*
 * Calls the Partage plugin through Page's bridge and checks the intents it starts, read from
 * Robolectric's shadow of the activity. For images, the PNG written to the cache must equal the
 * decoded base64 input and be shared by a fileprovider content URI with read permission. Sharing
 * goes through a chooser that wraps an ACTION_SEND intent; when a paquet is given, ACTION_SEND is
 * started directly instead.
 */
package com.zenmenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class PartagePluginTest {

    /** Un vrai PNG d'un pixel. */
    private static final String PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";
    /**
     * This is the content URI expected for partage/jeuxplus-partage.png in the cache, in both
     * image tests.
     */
    private static final Uri URI_PNG =
            Uri.parse("content://com.zenmenia.app.fileprovider/partage/jeuxplus-partage.png");

    /**
     * JUnit builds a new instance for each test, so each test gets its own Page and its own
     * MainActivity.
     */
    private final Page page = new Page();

    private Intent lance() {
        // Removes and returns the next activity intent started on the shadow, or null when none is
        // left.
        return shadowOf(page.activite).getNextStartedActivity();
    }

    @Test
    public void partagerImageEcritLePngEtOuvreLeSelecteur() throws Exception {
        Page.Reponse r = page.appeler("Partage", "partagerImage",
                Page.json("image", PNG, "texte", "Mon score", "titre", "Partager le score"));

        assertNull(r.code());
        File png = new File(page.activite.getCacheDir(), "partage/jeuxplus-partage.png");
        // Byte-for-byte equality shows that the image parameter is decoded from base64 and written
        // unchanged.
        assertArrayEquals(Base64.getDecoder().decode(PNG), Files.readAllBytes(png.toPath()));
        Intent selecteur = lance();
        assertEquals(Intent.ACTION_CHOOSER, selecteur.getAction());
        assertEquals("Partager le score", selecteur.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the title, while the send intent it wraps as EXTRA_INTENT carries
        // the type, stream and text.
        Intent envoi = selecteur.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, envoi.getAction());
        assertEquals("image/png", envoi.getType());
        assertEquals(URI_PNG, envoi.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("Mon score", envoi.getStringExtra(Intent.EXTRA_TEXT));
        // The read grant sits on the send intent so that the receiving app can open the content
        // URI.
        assertTrue((envoi.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void partagerOuvreLeSelecteurAvecLeTexte() throws Exception {
        Page.Reponse r = page.appeler("Partage", "partager", Page.json("texte", "Viens jouer", "titre", "Inviter"));

        assertNull(r.code());
        Intent selecteur = lance();
        assertEquals(Intent.ACTION_CHOOSER, selecteur.getAction());
        Intent envoi = selecteur.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, envoi.getAction());
        assertEquals("text/plain", envoi.getType());
        assertEquals("Viens jouer", envoi.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void partagerImageVersUnPaquetOuSansImage() throws Exception {
        Page.Reponse r = page.appeler("Partage", "partagerImage",
                Page.json("image", PNG, "paquet", "com.exemple.messagerie"));
        assertNull(r.code());
        Intent direct = lance();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        // With paquet set there is no chooser, and ACTION_SEND is aimed straight at that package.
        assertEquals("com.exemple.messagerie", direct.getPackage());
        assertEquals(URI_PNG, direct.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));

        // An empty image string is refused with the code vide.
        assertEquals("vide", page.appeler("Partage", "partagerImage", Page.json("image", "")).code());
    }
}
