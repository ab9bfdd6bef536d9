// Remplaçant du serveur de mises à jour (ORIGINE de MiseAJourPlugin), introuvable ici :
// un petit serveur HTTPS sur 127.0.0.1:443 qui sert les fichiers d'un dossier par leur chemin.
// Son certificat (jeuxplus.p12, mot de passe « jeuxplus », lu depuis la racine du projet) est fait
// pour jeuxplus.example ; le fichier hosts, donné à la JVM par -Djdk.net.hosts.file, fait pointer ce nom sur cette machine.
package jeuxplus;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class ServeurMiseAJour implements AutoCloseable {

    private static final char[] MOT_DE_PASSE = "jeuxplus".toCharArray();

    private final HttpsServer serveur;

    /** Sert les fichiers de dossier à https://jeuxplus.example/… */
    public ServeurMiseAJour(Path dossier) throws Exception {
        serveur = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        serveur.setHttpsConfigurator(new HttpsConfigurator(contexteSsl()));
        serveur.createContext("/", echange -> {
            Path fichier = dossier.resolve(echange.getRequestURI().getPath().substring(1)).normalize();
            if (!fichier.startsWith(dossier) || !Files.isRegularFile(fichier)) {
                echange.sendResponseHeaders(404, -1);
            } else {
                echange.sendResponseHeaders(200, Files.size(fichier));
                try (OutputStream out = echange.getResponseBody()) {
                    Files.copy(fichier, out);
                }
            }
            echange.close();
        });
        serveur.start();
    }

    /** Clé du serveur, et confiance en son certificat pour qui le joint. */
    public static SSLContext contexteSsl() throws Exception {
        KeyStore magasin = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("stubs/jeuxplus/jeuxplus.p12"))) {
            magasin.load(in, MOT_DE_PASSE);
        }
        KeyManagerFactory cles = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        cles.init(magasin, MOT_DE_PASSE);
        TrustManagerFactory confiance = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        confiance.init(magasin);
        SSLContext contexte = SSLContext.getInstance("TLS");
        contexte.init(cles.getKeyManagers(), confiance.getTrustManagers(), null);
        return contexte;
    }

    @Override
    public void close() {
        serveur.stop(0);
    }
}
