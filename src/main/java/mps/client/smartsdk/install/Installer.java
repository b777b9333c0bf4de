/*
 * Checks the arguments, then makes every HTTPS connection in the JVM go through one
 * CustomTrustManager, and then drives RxspConfigurator. If ensureRxspIsAwake returns false the
 * program exits with code 1; otherwise updateSPConfiguration gets true for install and false for
 * uninstall.
 */
package mps.client.smartsdk.install;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class Installer {

    public static void main(String[] args) throws Exception {

        // The length test runs first, so args[0] is never read from a shorter array. matches needs
        // the whole word, so Install and reinstall end with exit code 2.
        if (args.length != 4 || !args[0].matches("install|uninstall")) {
            System.err.println("usage: java -jar security.jar install|uninstall <ip> <username> <password>");
            System.exit(2);
        }

        // trust the device on first contact and collect its certificates
        CustomTrustManager trustManager = new CustomTrustManager();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[] { trustManager }, null);
        // This must come before any connection, because DeviceManager's openStream takes the
        // default factory. The configurator gets this same trustManager, so it shares the
        // certificate map.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        RxspConfigurator configurator = new RxspConfigurator(new DeviceManager(args[1]), args[1], args[2], args[3], trustManager);
        if (!configurator.ensureRxspIsAwake()) {
            System.err.println("The device " + args[1] + " did not wake.");
            System.exit(1);
        }
        configurator.updateSPConfiguration(args[0].equals("install"));
    }
}
