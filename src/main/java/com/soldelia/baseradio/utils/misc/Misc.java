/*
 * Static helpers for the app: text normalization for accent- and case-insensitive search, a
 * network check, installation of process-wide HTTPS defaults, and conversion of logo URLs between
 * stored paths and full addresses. remove_domain and add_domain work as a pair. Stored logo paths
 * keep no scheme or host, and add_domain prefixes one. It takes that prefix from the domain_to_use
 * variable in DatabaseManager, from a fixed fallback, or, on devices older than Lollipop, from a
 * file-server base.
 */
package com.soldelia.baseradio.utils.misc;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.soldelia.baseradio.utils.data.DatabaseManager;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.Normalizer;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Misc {

    public static String normalize_string(String str) {
        if (str == null || str.equals("")) {
            return "";
        }
        // NFD splits accented letters into a base letter plus combining marks, which the regex
        // then strips; for example "Émile" becomes "emile". Lowercasing follows the device's
        // default locale.
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase(Locale.getDefault());
    }

    public static boolean isNetworkAvailable(ConnectivityManager cm) {
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // True whenever the system reports any active network; the connected state of that network
        // is not read.
        return activeNetworkInfo != null;
    }

    public static void disableSSLCertificateVerify() {
        // Looks up the platform's default trust manager, where a null KeyStore selects the system
        // store; if that lookup fails, nothing is installed.
        final X509TrustManager system_trust;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            system_trust = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            return;
        }
        // Wrapper that forwards each check to the system trust manager, so certificates are
        // accepted or rejected exactly as the default would decide.
        TrustManager[] trustCerts = new TrustManager[] {
                new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return system_trust.getAcceptedIssuers();
                    }
                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        system_trust.checkClientTrusted(certs, authType);
                    }
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        system_trust.checkServerTrusted(certs, authType);
                    }
                }
        };

        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustCerts, new java.security.SecureRandom());
            // Replaces the default socket factory for every HttpsURLConnection opened afterwards
            // in this process.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // The previous default verifier is captured before the new one is installed, and the
            // new one passes each hostname check to it.
            final HostnameVerifier default_verifier = HttpsURLConnection.getDefaultHostnameVerifier();
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return default_verifier.verify(hostname, session);
                }
            });
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    public static String remove_domain(String url) {
        try {
            URL aURL = new URL(url);
            return url.replace(aURL.getProtocol() + "://" + aURL.getHost(), "");
        } catch (Exception e) {
            return url;
        }
    }

    public static String add_domain(String url) {
        String logo_url = "";
        // An empty or blank domain_to_use variable falls back to the fixed CDN domain.
        String domain_to_use = DatabaseManager.getInstance().variable_get("domain_to_use", "").trim();
        if (domain_to_use.equals("")) {
            domain_to_use = "https://cdn.radio-app.example";
        }
        try {
            // older devices get the original non-webp file from the file server
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // On these devices the configured domain is discarded, and because it is replaced
                // before splitting, the catch below also uses this file-server base.
                domain_to_use = "https://appserver.radio-app.example/sites/default/files/";
                String[] url_parts = url.split("\\/public\\/");
                // Keeps the text after the last "/public/", or the whole url if it has none, then
                // drops ".webp"; for example "/x/public/logos/a.webp" gives "logos/a".
                logo_url = url_parts.length > 0 ? url_parts[url_parts.length-1] : "";
                logo_url = logo_url.replace(".webp", "");
                logo_url = domain_to_use + logo_url;
            } else {
                // Plain concatenation, so no slash is added between the domain and the path.
                logo_url = domain_to_use + url;
            }
        } catch (java.lang.Exception e) {
            logo_url = domain_to_use + url;
        }
        return logo_url;
    }



}
