package mps.client.smartsdk.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import device.Device;
import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxsp.ServiceProgram;

public class InstallerTest {

    private Device _device;

    @After
    public void stopDevice() {
        if (_device != null) {
            _device.stop();
        }
    }

    @Test
    public void installOnNonNativeDeviceWritesInstallValuesAndTrustsTheDevice() throws Exception {
        Properties table = startDevice("non-native");
        Installer.main(new String[] { "install", "127.0.0.1", "admin", "secret" });
        assertTable("01 01 01 00 00 04 01 01 00 01 01 00 003c 003c 0801 0001 0c27 3bfa 01 003c", table);

        // If the javax.net.ssl.trustStore property is unset, FileInputStream gets null and throws
        // NullPointerException. getCertificateAlias returns null unless the store holds the exact
        // certificate Device generated under the alias device.
        KeyStore trustStore = load(System.getProperty("javax.net.ssl.trustStore"));
        assertNotNull(trustStore.getCertificateAlias(load(Device.KEYSTORE.getPath()).getCertificate("device")));
    }

    @Test
    public void uninstallOnFullNativeDeviceWritesUninstallValues() throws Exception {
        Properties table = startDevice("full-native");
        for (String name : table.stringPropertyNames()) {
            // Turning every 0 digit into 1 beforehand makes a value the uninstall wrote stand out
            // from one it left alone; 003c, for example, would read 113c.
            table.setProperty(name, table.getProperty(name).replace('0', '1'));
        }
        Installer.main(new String[] { "uninstall", "127.0.0.1", "admin", "secret" });
        assertTable("00 00 11 11 11 00 00 00 11 00 00 00 113c 003c 1111 1111 1111 1111 11 113c", table);
    }

    @Test
    public void installWritesTheOtherSPsWhenTheDeviceLacksTheUsbSPs() throws Exception {
        Properties table = startDevice("full-native");
        // Device skips request names that are not in its table, so the USB SPs are missing from
        // its answers. assertTable shows - for them, and the install must still write the rest.
        table.keySet().removeIf(name -> name.toString().startsWith("USB_"));
        Installer.main(new String[] { "install", "127.0.0.1", "admin", "secret" });
        assertTable("01 01 01 00 00 04 01 01 00 01 01 00 003c 003c - - - - 01 003c", table);
    }

    // waits out the ten login tries, 30 s apart
    @Test
    public void installReportsWhyTheDeviceRefusedTheLogin() throws Exception {
        startDevice("full-native");
        // Every POST with the wrong password gets 401 from Device. The message is also passed as
        // the failure text, so a mismatch shows what was reported.
        RxopException e = assertThrows(RxopException.class, () -> Installer.main(new String[] { "install", "127.0.0.1", "admin", "wrong" }));
        assertTrue(e.getMessage(), e.getMessage().contains("401 Unauthorized"));
    }

    @Test(expected = RxopException.class)
    public void deviceManagerReportsAnUnreachableDevice() throws Exception {
        new DeviceManager("127.0.0.1").isFullNativeDevice();
    }

    private Properties startDevice(String kind) throws Exception {
        Properties table = new Properties();
        try (FileInputStream in = new FileInputStream("stubs/device.properties")) {
            table.load(in);
        }
        // Device keeps this table object and writes into it, so the returned reference shows its
        // state after Installer.main.
        _device = new Device(kind, table, "admin", "secret");
        _device.start();
        return table;
    }

    private static KeyStore load(String path) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(path)) {
            // changeit is the same password Device.start uses for the keystore it generates.
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    // the device's SP values in the order of ServiceProgram, "-" where it lacks one
    private static void assertTable(String expected, Properties table) {
        StringBuilder actual = new StringBuilder();
        for (ServiceProgram serviceProgram : ServiceProgram.values()) {
            // The default of getProperty marks a missing SP, and trim drops the space after the
            // last value.
            actual.append(table.getProperty(serviceProgram.getName(), "-")).append(' ');
        }
        assertEquals(expected, actual.toString().trim());
    }
}
