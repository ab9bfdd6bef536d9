/*
 * Shares either plain text or a PNG sent from JavaScript as base64 through Android's ACTION_SEND.
 * partagerImage decodes the image into a fixed file in the cache, exposes it through the app's
 * FileProvider and, when a target package is named, tries to start that app directly before
 * falling back to a chooser. partager sends text only, always through a chooser. Both reject with
 * vide on empty input and with indisponible on any other failure.
 */
package com.zenmenia.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Partage de texte ou d'une image PNG (reçue en base64) par la feuille de partage native.
 */
@CapacitorPlugin(name = "Partage")
public class PartagePlugin extends Plugin {

    @PluginMethod
    public void partagerImage(PluginCall call) {
        String pngBase64 = call.getString("image", "");
        String text = call.getString("texte", "");
        String titre = call.getString("titre", "JeuxPlus");
        String paquet = call.getString("paquet", "");

        // A null or empty image is rejected before any file is written.
        if (pngBase64 == null || pngBase64.isEmpty()) {
            call.reject("Pas d'image", "vide");
            return;
        }

        try {
            // Base64.decode throws IllegalArgumentException on malformed input, which lands in the
            // outer catch as indisponible.
            byte[] octets = Base64.decode(pngBase64, Base64.DEFAULT);
            File cacheDir = new File(getContext().getCacheDir(), "partage");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // The same file name is used on every call, so each share overwrites the previous
            // image.
            File fichier = new File(cacheDir, "jeuxplus-partage.png");
            try (FileOutputStream fos = new FileOutputStream(fichier)) {
                fos.write(octets);
            }

            Context ctx = getContext();
            Uri uri = FileProvider.getUriForFile(ctx,
                    ctx.getPackageName() + ".fileprovider", fichier);

            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/png");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            if (text != null && !text.isEmpty()) {
                send.putExtra(Intent.EXTRA_TEXT, text);
            }
            // Droits de lecture pour l'appli cible.
            send.setClipData(ClipData.newRawUri("", uri));
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            if (paquet != null && !paquet.isEmpty()) {
                // Envoi direct vers l'appli demandée ; à défaut, sélecteur.
                try {
                    // A copy is restricted to the package, so the original send intent stays
                    // unrestricted for the chooser fallback.
                    Intent direction = new Intent(send);
                    direction.setPackage(paquet);
                    direction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // If the package is not installed or cannot take the intent, startActivity
                    // throws and the code falls through to the chooser.
                    getContext().startActivity(direction);
                    call.resolve();
                    return;
                } catch (Exception e) {
                    // On se rabat sur le sélecteur.
                }
            }

            // The title defaults to the app's label when the caller gives none and becomes the
            // chooser's heading.
            Intent chooser = Intent.createChooser(send, titre);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("Partage indisponible", "indisponible");
        }
    }

    @PluginMethod
    public void partager(PluginCall call) {
        String text = call.getString("texte", "");
        String titre = call.getString("titre", "JeuxPlus");

        // Text-only sharing needs non-empty text; no file or URI grant is involved, so only
        // NEW_TASK is added to the chooser.
        if (text == null || text.isEmpty()) {
            call.reject("Rien à partager", "vide");
            return;
        }

        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, text);

            Intent chooser = Intent.createChooser(send, titre);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("Partage indisponible", "indisponible");
        }
    }
}
