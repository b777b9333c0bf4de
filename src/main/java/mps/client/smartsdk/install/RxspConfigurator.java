/*
 * Prepares a device's RXSP service and writes a fixed set of service program (SP) values to it
 * through SPManager. ensureRxspIsAwake polls the RXSP servlet until it answers in the way that
 * counts as awake for that kind of device. updateSPConfiguration builds a keystore from the
 * certificates the trust manager collected and points the JVM truststore at it. It then connects
 * with SPManager, reads the current values of a list of SPs, and writes back values chosen by
 * installSP or uninstallSP. The IP address, credentials, trust manager and ACL text fixed at
 * construction are shared by every step.
 */
package mps.client.smartsdk.install;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import ricoh.rxop.rxcommon.RxopException;
import ricoh.rxop.rxsp.ByteArray;
import ricoh.rxop.rxsp.SPManager;
import ricoh.rxop.rxsp.SPValue;
import ricoh.rxop.rxsp.ServiceProgram;

public class RxspConfigurator {

    private final String NativeRxspEndpoint = "/rws/sop/1711276222/rxspservlet";
    private final String NonNativeRxspEndpoint = ":51443/rxsp";
    private final String _ipAddress;
    private final String _spAcl;
    /**
     * Supplies the certificates, keyed by a string, that initRxspTrust turns into the truststore.
     */
    private final CustomTrustManager _trustManager;
    private final String _username;
    private final String _password;
    /**
     * Asked on every poll whether the device is full native, which picks both the endpoint and the
     * success rule.
     */
    private DeviceManager _device;
    
    public RxspConfigurator(DeviceManager device, String ip, String username, String password, CustomTrustManager trustManager) throws IOException {
    
        _device = device;
        _ipAddress = ip;
        _trustManager = trustManager;
        _username = username;
        _password = password;
        // The ACL text is loaded once here and passed unchanged to every getSPData and setSPData
        // call; an IOException while loading it fails construction.
        _spAcl = new AclManager().getAclContents();
    }
    
    /**
     * Returns true once the servlet answers as awake, or false after the retries run out; it never
     * throws, because every failure is printed and counted as a failed attempt.
     */
    public boolean ensureRxspIsAwake() {
        
        System.out.println("+RxspConfigurator::ensureRxspIsAwake()");
         
        boolean rxspServletAwake = false;
        // The loop runs while retryCount <= 30, so there are at most 31 attempts: about 31 seconds
        // of sleeping for native devices and about 310 seconds for others.
        int maxRxspRetry = 30;
        int retryCount = 0;
        boolean isNativeDevice = false;
        
        while (!rxspServletAwake && retryCount <= maxRxspRetry) {

            System.out.println("Attempting to contact servlet (retryCount = " + retryCount + ")");

            HttpURLConnection connection = null;
            // Stays 0 when connecting throws, and 0 passes neither the >= 500 test nor the == 200
            // test, so a failed attempt counts as not awake.
            int responseCode = 0;

            try {
                // Queried inside the try on each pass; if it throws RxopException, isNativeDevice
                // keeps the previous pass's value (false on the first pass), and that value
                // decides both the wait and the success rule in finally.
                isNativeDevice = _device.isFullNativeDevice();
                String rxspUrl = "https://" + _ipAddress + (isNativeDevice ? NativeRxspEndpoint : NonNativeRxspEndpoint);
                System.out.println("Attempting to contact " + rxspUrl);
                URL endpointUrl = new URL(rxspUrl);

                // the servlet counts as awake when it answers with:
                //   - native devices: a code of 500 or above
                //   - other devices: 200
                connection = (HttpURLConnection) endpointUrl.openConnection();

                // getResponseCode sends the request; an error reply such as 404 or 503 still
                // returns its code here rather than throwing.
                responseCode = connection.getResponseCode();
                connection.getResponseMessage();
            }
            catch (RxopException e) {

                System.err.println("Error contacting device. will continue...");
                e.printStackTrace();
            }
            catch (MalformedURLException e) {

                Logger.getLogger(RxspConfigurator.class.getName()).log(Level.SEVERE, "ensureRxspIsAwake", e);
            }
            catch (IOException e) {

                e.printStackTrace();
            }
            finally {

                // The decision runs in finally, so every attempt, including those that threw, is
                // disconnected, judged and counted.
                if (connection != null) {
                    connection.disconnect();
                }
                if (isNativeDevice) {
                    // Example: a native device replying 503 counts as awake, while one replying
                    // 200 does not and is retried after one second.
                    if (responseCode >= 500) {
                        System.out.println("rxsp servlet awake (returned >=500)");
                        rxspServletAwake = true;
                    }
                    else {
                        System.err.println("rxsp servlet responded with code:" + responseCode + ".  RXSP servlet not awake.");
                    }
                    
                    retryCount++;

                    try {
                        // The pause also runs after a success, so an awake reply still costs one
                        // more second before the method returns.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        // An interrupt only cuts this wait short; it is logged and the loop
                        // carries on.
                        Logger.getLogger(RxspConfigurator.class.getName()).log(Level.WARNING, "ensureRxspIsAwake", e);
                    }
                }
                else {  // partial native / non-native

                    // Here only an exact 200 counts; a 500 from a non-native device means not
                    // awake.
                    if (responseCode == 200) {
                        System.out.println("rxsp servlet awake (returned 200)");
                        rxspServletAwake = true;
                    }
                    else {
                        System.err.println("rxsp servlet responded with code:" + responseCode + ".  RXSP servlet not awake.");
                    }
                    
                    retryCount++;

                    try {
                        // Non-native devices wait ten seconds between attempts, and also after the
                        // successful one.
                        Thread.sleep(10000);
                    }
                    catch (InterruptedException e) {
                        Logger.getLogger(RxspConfigurator.class.getName()).log(Level.WARNING, "ensureRxspIsAwake", e);
                    }
                }
            }
        }
        
        System.out.println("-RxspConfigurator::ensureRxspIsAwake() returning " + rxspServletAwake);
        
        return rxspServletAwake;
    }
    
    /**
     * Builds a keystore from every certificate the trust manager has collected and names it as the
     * truststore through system properties, which apply to the whole process rather than to this
     * instance.
     */
    private void initRxspTrust() throws IOException {
         
        System.out.println("+RxspConfigurator::initRxspTrust()");
        
        // The temporary file name starts with the IP address; the keystore is written to it below,
        // and its absolute path is what the trustStore property names.
        File keystoreFile = File.createTempFile(_ipAddress, "jks");
        
        // certificates collected by the trust manager
        Map<String, X509Certificate> certMap = _trustManager.getCertMap();
        
        try {
            // set up a keystore holding every collected certificate
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] password = "changeit".toCharArray();
            // Loading from a null stream creates an empty keystore, which the loop then fills.
            ks.load(null,password);
            
            Iterator<String> certMapKeys = certMap.keySet().iterator();
            while (certMapKeys.hasNext()) {
            
                String hash = certMapKeys.next();
                System.out.println("adding trust for " + hash + certMap.get(hash).getSubjectX500Principal().getName());
                // Each certificate becomes a trusted entry under its map key, so entries cannot
                // collide, and an empty map yields an empty keystore.
                ks.setCertificateEntry(hash, certMap.get(hash));
            }

            // save the keystore
            try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
                ks.store(fos, password);
            }
        }
        catch (KeyStoreException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        catch (CertificateException ex) {
            ex.printStackTrace();
        }
        
        // set the java system properties specific to using a custom keystore...
        System.setProperty("javax.net.ssl.trustStore", keystoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword","changeit");
        System.out.println("-RxspConfigurator::initRxspTrust()    keystore set (" + keystoreFile.getName() + ")");
    }
    
    /**
     * Connects to the device with SPManager, reads a fixed list of SPs, and writes back the values
     * chosen by installSP when forInstallation is true, or by uninstallSP otherwise.
     */
    public void updateSPConfiguration(boolean forInstallation) throws IOException, RxopException {
        
        System.out.println("+RxspConfigurator::updateSPConfiguration()");
        
        // Switched on before any SPManager is created, so the connection it makes uses HTTPS.
        SPManager.setUseHttps(true);
        
        SPManager spManager = null;

        // retry creating the spManager after a pause if there's an error
        Exception reportEx = null;
        
        // Runs before SPManager.create so that the truststore properties are already set when the
        // HTTPS connection is made.
        initRxspTrust();
        
        int retry = 0;
        // Up to 10 attempts with a 30-second pause after each failure, about five minutes in the
        // worst case; a success leaves the loop at once through break.
        while (retry < 10) {

            try {
                System.out.println("creating SPManager (retry=" + retry + ")");
                spManager = SPManager.create(_ipAddress, _username, _password);
                break;
            }
            catch (Exception ex) {
                System.out.println("Error: " + ex.getMessage());
                reportEx = ex;
            }

            try {
                Thread.sleep(30000);
                retry++;
            }
            catch (InterruptedException ex) {
                Logger.getLogger(RxspConfigurator.class.getName()).log(Level.SEVERE, null, ex);
            }        
        }
        
        // Reached after every attempt has failed; the last exception's message is wrapped in an
        // RxopException for the caller.
        if (spManager == null && reportEx != null) {
            reportEx.printStackTrace();
            throw new RxopException("Could not create the SPManager: " + reportEx.getMessage());
        }
        
        // get the list of SP's to read from the device
        List spList = new ArrayList();
        spList.add(ServiceProgram.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE);                    // Check SDK device certification
        spList.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING);         // Administrator Authentication Management/User Administrator Authentication
        spList.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__MACHINE_ADMINISTRATOR_AUTHENTICATION_SETTING);         // Administrator Authentication Management/Machine Administrator Authentication
        spList.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__NETWORK_ADMINISTRATOR_AUTHENTICATION_SETTING);         // Administrator Authentication Management/Network Administrator Authentication
        spList.add(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__FILE_ADMINISTRATOR_AUTHENTICATION_SETTING);         // Administrator Authentication Management/File Administrator Authentication
        spList.add(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT);                  // User Authentication Management
        spList.add(ServiceProgram.MF_KEYCARD_JOB_PERMIT_SETTING);                        // MF Keycard Use job Permit Setting
        spList.add(ServiceProgram.TRACK_PERMISSION);
        spList.add(ServiceProgram.STOP_PRINT_SETTING);
        spList.add(ServiceProgram.AUTO_DELETE_USER_IN_ADDRESS_BOOK);
        spList.add(ServiceProgram.PRINTER_JOB_AUTHENTICATION_LEVEL);
        spList.add(ServiceProgram.MACHINE_ACTION_WHEN_LIMIT_REACHED);
        spList.add(ServiceProgram.PANEL_OFF_TIMER);
        spList.add(ServiceProgram.AUTO_LOGOUT_TIMER);               // Auto Logout Timer
        spList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID0);
        spList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID0);
        spList.add(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID1);
        spList.add(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID1);
        spList.add(ServiceProgram.SYSTEM_AUTO_RESET_SETTING);
        spList.add(ServiceProgram.SYSTEM_AUTO_RESET_TIMER);
       
        // currentValues holds the SPValue objects read from the device; the install and uninstall
        // tables are built from them alone.
        List<SPValue> currentValues = spManager.getSPData(_spAcl, spList);
        
        // get the new spValues if we're "installing" or "uninstalling"
        Hashtable newSpValues = new Hashtable();
        // The returned table holds only the SPs that method sets, not the whole list that was
        // read.
        if (forInstallation) {
            newSpValues = installSP(currentValues);
        }
        else {
            newSpValues = uninstallSP(currentValues);
        }
        
        // set the spValues
        spManager.setSPData(_spAcl, newSpValues);
        
        System.out.println("-RxspConfigurator::updateSPConfiguration()");
    }
    
    /**
     * Finds the first SPValue in currentValues for the given SP, sets it from the string, and
     * stores its byte form in newSpValues keyed by that SP. If the SP is absent, or setValue
     * rejects the string with IllegalArgumentException, nothing is added and the error is only
     * printed. The SPValue in currentValues is changed in place, so the after log shows the new
     * value.
     */
    private static void SetServiceProgramValue(ServiceProgram serviceProgram, String stringValue, List<SPValue> currentValues, Hashtable<ServiceProgram, ByteArray> newSpValues) {
        
        SPValue value = null;
        // Linear search by equals on the SP; a duplicate SP later in the list is never reached.
        for (int i=0;i<currentValues.size();i++) {

            if (currentValues.get(i).getServiceProgram().equals(serviceProgram)) {

                value = currentValues.get(i);
                break;
            }
        }
        
        if (value != null) {
            
            String msg = "SP (before): " + serviceProgram.getName() + " -> ";
            msg += value.toString();
            msg += ":";
            msg += value.toDisplayString();
            System.out.println(msg);


            try {
                value.setValue(stringValue);
                // put replaces any earlier entry for the same SP, so the last call for an SP wins.
                newSpValues.put(serviceProgram, value.getByteArray());
            }
            catch (IllegalArgumentException ex) {
                System.err.println("An error occurred while setting " + serviceProgram.getName() + " to " + value.toString() + ":" + value.toDisplayString());
            }

            // After a rejected value, this line shows whatever the SPValue holds after the failed
            // setValue.
            String msg2 = "SP  (after): " + serviceProgram.getName() + " -> ";
            msg2 += value.toString();
            msg2 += ":";
            msg2 += value.toDisplayString();
            System.out.println(msg2);
        }
        else {
            System.err.println("ServiceProgram " + serviceProgram.getName() + " not found.");
        }
    }

    /**
     * Builds the install table: most switches become "1", USER_AUTHENTICATION_MANAGEMENT becomes
     * "4", MACHINE_ACTION_WHEN_LIMIT_REACHED "0", and AUTO_LOGOUT_TIMER "60". Each string must be
     * a form that the SP's setValue accepts, or that SP is skipped.
     */
    private static Hashtable installSP(List<SPValue> currentValues) {
        
        System.out.println("+RxspConfigurator::installSP()");        

        // create the table of new SP values to write back.
        Hashtable<ServiceProgram, ByteArray> newSpValues = new Hashtable();

        // for the given context, find the specific SP value    
        SetServiceProgramValue(ServiceProgram.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE, "1", currentValues, newSpValues);         // Check SDK device certification

        // security context / authentication management

        SetServiceProgramValue(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING, "1", currentValues, newSpValues);         // Administrator Authentication Management/User Administrator Authentication

        // The only SP given a value other than 0 or 1 apart from the timer and USB entries.
        SetServiceProgramValue(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT, "4", currentValues, newSpValues);                  // User Authentication Management

        SetServiceProgramValue(ServiceProgram.MF_KEYCARD_JOB_PERMIT_SETTING, "1", currentValues, newSpValues);                        // MF Keycard Use job Permit Setting

        SetServiceProgramValue(ServiceProgram.TRACK_PERMISSION, "1", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.AUTO_DELETE_USER_IN_ADDRESS_BOOK, "1", currentValues, newSpValues);

        SetServiceProgramValue(ServiceProgram.PRINTER_JOB_AUTHENTICATION_LEVEL, "1", currentValues, newSpValues);
        
        SetServiceProgramValue(ServiceProgram.MACHINE_ACTION_WHEN_LIMIT_REACHED, "0", currentValues, newSpValues);

        SetServiceProgramValue(ServiceProgram.AUTO_LOGOUT_TIMER, "60", currentValues, newSpValues);               // Auto Logout Timer

        // USB Device List
        SetServiceProgramValue(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID0, "0801", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID0, "0001", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.USB_DEVICE_LIST__VENDOR_ID1, "0c27", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.USB_DEVICE_LIST__PRODUCT_ID1, "3bfa", currentValues, newSpValues);
       
        System.out.println("-RxspConfigurator::installSP()");        

        return newSpValues;
    }
    
    /**
     * Builds the uninstall table for the same SPs as installSP minus the USB entries, mostly set
     * to "0". AUTO_LOGOUT_TIMER is set to "60" here as well, and the USB entries are not written,
     * so they keep the values install gave them.
     */
    private static Hashtable uninstallSP(List<SPValue> currentValues) {
        
        System.out.println("+RxspConfigurator::uninstallSP()");        
        
        // create the table of new SP values to write back.
        Hashtable<ServiceProgram, ByteArray> newSpValues = new Hashtable();
        
        // for the given context, find the specific SP value    
        SetServiceProgramValue(ServiceProgram.ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE, "0", currentValues, newSpValues);         // Check SDK device certification
        SetServiceProgramValue(ServiceProgram.ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING, "0", currentValues, newSpValues);         // Administrator Authentication Management/User Administrator Authentication
        SetServiceProgramValue(ServiceProgram.USER_AUTHENTICATION_MANAGEMENT, "0", currentValues, newSpValues);                  // User Authentication Management
        SetServiceProgramValue(ServiceProgram.MF_KEYCARD_JOB_PERMIT_SETTING, "0", currentValues, newSpValues);                        // MF Keycard Use job Permit Setting
        SetServiceProgramValue(ServiceProgram.TRACK_PERMISSION, "0", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.AUTO_DELETE_USER_IN_ADDRESS_BOOK, "0", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.PRINTER_JOB_AUTHENTICATION_LEVEL, "0", currentValues, newSpValues);
        SetServiceProgramValue(ServiceProgram.MACHINE_ACTION_WHEN_LIMIT_REACHED, "0", currentValues, newSpValues);
        // Same value as on install, so uninstall does not change this timer from what install
        // wrote.
        SetServiceProgramValue(ServiceProgram.AUTO_LOGOUT_TIMER, "60", currentValues, newSpValues);               // Auto Logout Timer

        System.out.println("-RxspConfigurator::uninstallSP()");        
        
        return newSpValues;
    }

}
