/*
 * Holds one device address and classifies that device from a single line read over HTTPS.
 */
package mps.client.smartsdk.install;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import ricoh.rxop.rxcommon.RxopException;

public class DeviceManager {

    private final String _ipAddress;

    public DeviceManager(String ip) {
        _ipAddress = ip;
    }

    // asks the device what it is: GET https://<ip>/device answers full-native, partial-native or non-native
    public boolean isFullNativeDevice() throws RxopException {

        // URL.openStream uses HttpsURLConnection's default socket factory, so the trust that
        // Installer sets beforehand decides whether this handshake passes.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL("https://" + _ipAddress + "/device").openStream(), "UTF-8"))) {
            // Partial-native, non-native and an empty body (readLine gives null) all yield false.
            return "full-native".equals(reader.readLine());
        }
        catch (IOException e) {
            // An unreachable host and an HTTP error status both arrive here as IOException.
            throw new RxopException("Error contacting device " + _ipAddress + ": " + e);
        }
    }
}
