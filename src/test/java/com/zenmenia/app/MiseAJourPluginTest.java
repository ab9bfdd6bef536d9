/*
 * Drives the MiseAJour plugin through Page's bridge against a local HTTPS server that serves a
 * file of 300 000 random bytes as JeuxPlus-2.apk. Each test sets the device's install permission
 * on Robolectric's package manager shadow and calls a plugin method. It then checks the reply, the
 * events collected by ecouter, the file left in the cache, and the activity Robolectric recorded
 * as started. A new server is opened before each test and stopped after it, and the process-wide
 * HTTPS socket factory is set to trust its certificate.
 */
package com.zenmenia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.getcapacitor.JSObject;

import jeuxplus.ServeurMiseAJour;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

@RunWith(RobolectricTestRunner.class)
public class MiseAJourPluginTest {

    private final Page page = new Page();
    private ServeurMiseAJour serveur;
    private final byte[] apk = new byte[300_000];

    @Before
    public void servir() throws Exception {
        // The fixed seed 7 gives the same bytes, and so the same SHA-256, on every run.
        new Random(7).nextBytes(apk);
        Path dossierServi = Files.createTempDirectory("serveur");
        // This name matches the path of the url given to installer, so the server answers 200; a
        // path such as absent.apk gets 404.
        Files.write(dossierServi.resolve("JeuxPlus-2.apk"), apk);
        serveur = new ServeurMiseAJour(dossierServi);
        // The default is set for the whole JVM, so HttpsURLConnection instances without a factory
        // of their own accept the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(ServeurMiseAJour.contexteSsl().getSocketFactory());
    }

    @After
    public void arreter() {
        serveur.close();
    }

    private void autoriser(boolean autorise) {
        // Sets what canRequestPackageInstalls reports to the plugin on this activity's package
        // manager.
        shadowOf(page.activite.getPackageManager()).setCanRequestPackageInstalls(autorise);
    }

    private File apkEnCache() {
        // This is where installer is expected to leave the downloaded file, under the activity's
        // cache directory.
        return new File(page.activite.getCacheDir(), "mises-a-jour/JeuxPlus.apk");
    }

    @Test
    public void peutInstallerSuitLeReglageDeLAppareil() throws Exception {
        autoriser(true);
        assertTrue(page.appeler("MiseAJour", "peutInstaller", Page.json()).result().getBoolean("autorise"));
    }

    @Test
    public void ouvrirAutorisationOuvreLeReglageDeLAppli() throws Exception {
        Page.Reponse r = page.appeler("MiseAJour", "ouvrirAutorisation", Page.json());

        assertNull(r.code());
        Intent i = shadowOf(page.activite).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals(Uri.parse("package:com.zenmenia.app"), i.getData());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void installerTelechargeVerifieEtOuvreLInstallateur() throws Exception {
        autoriser(true);
        // The subscription is made before installer so that every progression event of the
        // download is recorded.
        List<JSObject> progression = page.ecouter("MiseAJour", "progression");
        // This is the hex digest of the served bytes; it is sent in upper case below, so the
        // comparison is expected to ignore case.
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));

        Page.Reponse r = page.appeler("MiseAJour", "installer",
                Page.json("url", "https://jeuxplus.example/JeuxPlus-2.apk", "sha256", sha256.toUpperCase()));

        assertEquals("installateur", r.result().getString("etat"));
        JSObject dernier = progression.get(progression.size() - 1);
        // More than one event shows that progress was reported during the download, not only once
        // at the end.
        assertTrue(progression.size() > 1);
        assertEquals(100, dernier.getInt("pourcent"));
        assertEquals(apk.length, dernier.getLong("recu"));
        assertEquals(apk.length, dernier.getLong("total"));
        assertArrayEquals(apk, Files.readAllBytes(apkEnCache().toPath()));
        Intent i = shadowOf(page.activite).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The installer receives a content URI under the fileprovider authority for
        // mises-a-jour/JeuxPlus.apk, not a file path.
        assertEquals(Uri.parse("content://com.zenmenia.app.fileprovider/mises-a-jour/JeuxPlus.apk"), i.getData());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installerRefuseAvecUnCodeParCause() throws Exception {
        String url = "https://jeuxplus.example/JeuxPlus-2.apk";
        // Each cause of refusal has its own code; a host other than jeuxplus.example gives
        // adresse.
        assertEquals("adresse", page.appeler("MiseAJour", "installer",
                Page.json("url", "https://ailleurs.example/JeuxPlus-2.apk")).code());
        autoriser(false); // Robolectric garde ce réglage d'un test à l'autre.
        assertEquals("autorisation", page.appeler("MiseAJour", "installer", Page.json("url", url)).code());

        autoriser(true);
        // The digest has 2 + 31 × 2 = 64 hex digits, so it is well formed, but it does not match
        // the served bytes; the refusal must leave no file in the cache.
        assertEquals("empreinte", page.appeler("MiseAJour", "installer",
                Page.json("url", url, "sha256", "00" + "ab".repeat(31))).code());
        assertFalse(apkEnCache().exists());

        // Une autre page : la précédente peut finir son téléchargement après sa réponse.
        Page autre = new Page();
        // absent.apk is not in the served folder, so the server answers 404, which the plugin
        // reports as reseau.
        assertEquals("reseau", autre.appeler("MiseAJour", "installer",
                Page.json("url", "https://jeuxplus.example/absent.apk")).code());
    }
}
