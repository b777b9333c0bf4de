// Stands in for Ricoh's RXOP SDK (not served by any registry): reads and writes a device's SPs by a
// POST to http(s)://<ip>:51443/rxsp with HTTP Basic authentication, request and answer in
// java.util.Properties text. A key with an empty value asks for that SP, a key with a hex value
// writes it; the answer holds the current hex value of each named SP that the device has.
package ricoh.rxop.rxsp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import ricoh.rxop.rxcommon.RxopException;

public class SPManager {

    private static boolean _useHttps;
    private final String _url;
    private final String _authorization;

    private SPManager(String ip, String username, String password) {
        _url = (_useHttps ? "https://" : "http://") + ip + ":51443/rxsp";
        _authorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes());
    }

    public static void setUseHttps(boolean useHttps) {
        _useHttps = useHttps;
    }

    // logs in: an exchange that names no SP
    public static SPManager create(String ip, String username, String password) throws RxopException {
        SPManager manager = new SPManager(ip, username, password);
        manager.exchange(new Properties());
        return manager;
    }

    // the values of those SPs that the device has
    public List<SPValue> getSPData(String acl, List<ServiceProgram> servicePrograms) throws RxopException {
        Properties request = new Properties();
        for (ServiceProgram serviceProgram : servicePrograms) {
            request.setProperty(listedName(acl, serviceProgram), "");
        }
        Properties answer = exchange(request);
        List<SPValue> values = new ArrayList<>();
        for (ServiceProgram serviceProgram : servicePrograms) {
            String hex = answer.getProperty(serviceProgram.getName());
            if (hex != null) {
                values.add(new SPValue(serviceProgram, SPValue.toBytes(hex, 16, serviceProgram.getWidth())));
            }
        }
        return values;
    }

    public void setSPData(String acl, Hashtable<ServiceProgram, ByteArray> values) throws RxopException {
        Properties request = new Properties();
        for (Map.Entry<ServiceProgram, ByteArray> entry : values.entrySet()) {
            request.setProperty(listedName(acl, entry.getKey()), new SPValue(entry.getKey(), entry.getValue().getBytes()).toString());
        }
        exchange(request);
    }

    private static String listedName(String acl, ServiceProgram serviceProgram) throws RxopException {
        if (!Arrays.asList(acl.split("\\s+")).contains(serviceProgram.getName())) {
            throw new RxopException(serviceProgram.getName() + " is not listed in the ACL");
        }
        return serviceProgram.getName();
    }

    private Properties exchange(Properties request) throws RxopException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
            if (connection instanceof HttpsURLConnection) {
                // the JVM's default trust, which the javax.net.ssl.trustStore property sets
                ((HttpsURLConnection) connection).setSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Authorization", _authorization);
            request.store(connection.getOutputStream(), null);
            if (connection.getResponseCode() != 200) {
                throw new RxopException("device answered " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            Properties answer = new Properties();
            answer.load(connection.getInputStream());
            return answer;
        }
        catch (IOException | NoSuchAlgorithmException e) {
            throw new RxopException("Error contacting device: " + e);
        }
    }
}
