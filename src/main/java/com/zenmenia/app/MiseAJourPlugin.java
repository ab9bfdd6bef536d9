/*
 * Downloads an update package over HTTP into a cache subfolder, hashes it with SHA-256 while
 * streaming, and hands the finished file to the system package installer through a content URI.
 * The JavaScript side can call peutInstaller, and ouvrirAutorisation if needed, before installer.
 * installer checks the address prefix, the install permission and the shared enCours flag, then
 * runs telecharger and ouvrirInstallateur on a background thread. Progress goes out as
 * 'progression' events, and each kind of failure maps to its own reject code.
 */
package com.zenmenia.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Télécharge l'APK de mise à jour, vérifie son empreinte SHA-256 et ouvre
 * l'installateur système. La progression revient par l'évènement 'progression'.
 *
 * Seules les adresses commençant par ORIGINE sont acceptées.
 */
@CapacitorPlugin(name = "MiseAJour")
public class MiseAJourPlugin extends Plugin {

    /**
     * Prefix that installer tests with startsWith, so any address under it passes and every other
     * address, including the empty default, is rejected.
     */
    private static final String ORIGINE = "https://jeuxplus.example/";
    /**
     * Subfolder of the app cache that telecharger empties before each download, so files from
     * earlier attempts do not pile up.
     */
    private static final String DOSSIER = "mises-a-jour";

    /**
     * Set by installer before the worker thread starts and cleared in that thread's finally block,
     * so a second call during a download is rejected with en_cours; volatile makes the clear
     * visible to the calling thread.
     */
    private volatile boolean enCours = false;

    /** Installer des APK depuis cette appli est-il autorisé ? (≥ 8.0) */
    @PluginMethod
    public void peutInstaller(PluginCall call) {
        JSObject r = new JSObject();
        r.put("autorise", autorise());
        call.resolve(r);
    }

    /** Ouvre le réglage « Installer des applis inconnues » pour cette appli. */
    @PluginMethod
    public void ouvrirAutorisation(PluginCall call) {
        try {
            Intent i;
            // From Android 8.0 the permission is granted per app, so this package's own settings
            // page is opened; older versions only offer the global security screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                               Uri.parse("package:" + getContext().getPackageName()));
            } else {
                i = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            }
            // NEW_TASK lets the start succeed even when the context is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Any failure to start the screen, such as no activity handling the action, gives the
            // reglage code.
            call.reject("Réglage introuvable", "reglage");
        }
    }

    /**
     * Télécharge puis lance l'installation. La résolution signifie que l'installateur
     * a été ouvert.
     *
     * Paramètres : url (doit commencer par ORIGINE) et sha256 (empreinte attendue en
     * hexadécimal, vérifiée avant d'ouvrir le fichier si elle est fournie).
     */
    @PluginMethod
    public void installer(PluginCall call) {
        final String url = call.getString("url", "");
        final String sha256 = call.getString("sha256", "");
        if (url == null || !url.startsWith(ORIGINE)) {
            call.reject("Adresse refusée", "adresse");
            return;
        }
        if (!autorise()) {
            call.reject("Autorisation d'installer manquante", "autorisation");
            return;
        }
        if (enCours) {
            call.reject("Téléchargement déjà en cours", "en_cours");
            return;
        }
        enCours = true;
        // The download blocks, so it runs on its own thread and the call is settled from there;
        // the catch order maps a hash mismatch to empreinte, an installer failure to installateur
        // and everything else (HTTP status, I/O, renaming) to reseau.
        new Thread(() -> {
            try {
                File apk = telecharger(url, sha256);
                ouvrirInstallateur(apk);
                JSObject r = new JSObject();
                r.put("etat", "installateur");
                call.resolve(r);
            } catch (EmpreinteException e) {
                call.reject("Fichier altéré ou incomplet", "empreinte");
            } catch (InstallateurException e) {
                call.reject("Installateur indisponible", "installateur");
            } catch (Exception e) {
                call.reject("Téléchargement impossible", "reseau");
            } finally {
                enCours = false;
            }
        }).start();
    }

    /** Télécharge le fichier dans le cache, vérifie l'empreinte, puis le renomme en .apk. */
    private File telecharger(String url, String sha256) throws Exception {
        Context ctx = getContext();
        // On vide les restes des téléchargements précédents.
        File dossier = new File(ctx.getCacheDir(), DOSSIER);
        // Failing to create the folder aborts the download as a reseau error.
        if (!dossier.exists() && !dossier.mkdirs()) throw new Exception("dossier");
        File[] anciens = dossier.listFiles();
        if (anciens != null) for (File a : anciens) a.delete();

        // Data is written under the .part name first, so the .apk name only appears once the whole
        // body was read and, when given, the hash matched.
        File partiel = new File(dossier, "JeuxPlus.part");
        File apk = new File(dossier, "JeuxPlus.apk");

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(20000);
        con.setReadTimeout(30000);
        con.setUseCaches(false);
        // Caching is turned off so a stale copy is not served in place of the new package.
        con.setRequestProperty("Cache-Control", "no-cache");
        try {
            int code = con.getResponseCode();
            // Only 200 is accepted; any other status, such as 404, ends up as the reseau reject.
            if (code != HttpURLConnection.HTTP_OK) throw new Exception("http " + code);
            long total = con.getContentLengthLong(); // -1 si le serveur ne le donne pas

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = con.getInputStream();
                 OutputStream out = new FileOutputStream(partiel)) {
                byte[] buf = new byte[64 * 1024];
                long recu = 0;
                int dernierPct = -1;
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    md.update(buf, 0, n);
                    recu += n;
                    // With total 2,000,000 and 650,000 bytes received, pct is 650000*100/2000000 =
                    // 32; when the length is unknown pct stays -1, equal to the starting
                    // dernierPct, so no event is sent.
                    int pct = (total > 0) ? (int) (recu * 100 / total) : -1;
                    if (pct != dernierPct) { // Un évènement par pourcent, pas un par lecture
                        dernierPct = pct;
                        JSObject p = new JSObject();
                        p.put("recu", recu);
                        p.put("total", total);
                        p.put("pourcent", pct);
                        notifyListeners("progression", p);
                    }
                }
            }

            // The digest covers exactly the bytes written; an empty sha256 skips the check, a
            // given one is trimmed and compared ignoring case, and on mismatch the partial file is
            // deleted before EmpreinteException.
            if (sha256 != null && !sha256.isEmpty()) {
                String calculee = hex(md.digest());
                if (!calculee.equalsIgnoreCase(sha256.trim())) {
                    partiel.delete();
                    throw new EmpreinteException();
                }
            }
            // renameTo reports failure by returning false, so it is turned into an exception here.
            if (!partiel.renameTo(apk)) throw new Exception("renommage");
            return apk;
        } finally {
            con.disconnect();
        }
    }

    private void ouvrirInstallateur(File apk) throws InstallateurException {
        try {
            Context ctx = getContext();
            // The authority must match a FileProvider declared as this package name plus
            // .fileprovider, and the file must lie under one of its configured paths, otherwise
            // getUriForFile throws and the caller gets installateur.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the installer open the content URI that points into this app's
            // private cache.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(i);
        } catch (Exception e) {
            throw new InstallateurException();
        }
    }

    private boolean autorise() {
        // Before 8.0 there is no per-app install permission to query, so it is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        return getContext().getPackageManager().canRequestPackageInstalls();
    }

    private static String hex(byte[] octets) {
        StringBuilder sb = new StringBuilder(octets.length * 2);
        // Each byte becomes two lowercase hex digits, so a 32-byte digest gives 64 characters;
        // Locale.ROOT keeps the digits ASCII whatever the device language.
        for (byte o : octets) sb.append(String.format(Locale.ROOT, "%02x", o));
        return sb.toString();
    }

    /**
     * Marker types that let installer's catch blocks tell hash and installer failures apart from
     * other exceptions.
     */
    private static class EmpreinteException extends Exception {}
    private static class InstallateurException extends Exception {}
}
