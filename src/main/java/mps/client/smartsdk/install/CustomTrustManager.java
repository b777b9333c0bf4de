/*
 * Every server handshake that uses this manager succeeds. As a side effect, each certificate in
 * the presented chain goes into one map, which getCertMap() returns directly rather than as a
 * copy. Entries only build up, so the map holds every certificate seen by all connections made
 * through this instance so far.
 */
package mps.client.smartsdk.install;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import javax.net.ssl.X509TrustManager;

// trusts the device on first contact: accepts every certificate a server presents and keeps it,
// keyed by its SHA-1 fingerprint in hex, for RxspConfigurator.initRxspTrust()
public class CustomTrustManager implements X509TrustManager {

    private final Map<String, X509Certificate> _certMap = new HashMap<>();

    public Map<String, X509Certificate> getCertMap() {
        return _certMap;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        try {
            for (X509Certificate cert : chain) {
                // SHA-1 gives 20 bytes. BigInteger(1, ...) reads them as a positive number and
                // %040x pads it back to 40 hex digits, so a digest that starts with a zero byte
                // still gives a 40-character key.
                byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
                // A certificate seen again replaces its own entry instead of adding a second one.
                _certMap.put(String.format("%040x", new BigInteger(1, sha1)), cert);
            }
        }
        catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
