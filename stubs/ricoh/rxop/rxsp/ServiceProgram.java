// Stands in for Ricoh's RXOP SDK (not served by any registry): the service programs (SPs) the
// installer names, each with its width in bytes and whether it is written in hex or decimal.
package ricoh.rxop.rxsp;

public enum ServiceProgram {

    ACCESS_CONTROL__SDK_CERTIFICATION_DEVICE(1, false),
    ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__USER_ADMINISTRATOR_AUTHENTICATION_SETTING(1, false),
    ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__MACHINE_ADMINISTRATOR_AUTHENTICATION_SETTING(1, false),
    ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__NETWORK_ADMINISTRATOR_AUTHENTICATION_SETTING(1, false),
    ADMINISTRATOR_AUTHENTICATION_MANAGEMENT__FILE_ADMINISTRATOR_AUTHENTICATION_SETTING(1, false),
    USER_AUTHENTICATION_MANAGEMENT(1, false),
    MF_KEYCARD_JOB_PERMIT_SETTING(1, false),
    TRACK_PERMISSION(1, false),
    STOP_PRINT_SETTING(1, false),
    AUTO_DELETE_USER_IN_ADDRESS_BOOK(1, false),
    PRINTER_JOB_AUTHENTICATION_LEVEL(1, false),
    MACHINE_ACTION_WHEN_LIMIT_REACHED(1, false),
    PANEL_OFF_TIMER(2, false),
    AUTO_LOGOUT_TIMER(2, false),
    USB_DEVICE_LIST__VENDOR_ID0(2, true),
    USB_DEVICE_LIST__PRODUCT_ID0(2, true),
    USB_DEVICE_LIST__VENDOR_ID1(2, true),
    USB_DEVICE_LIST__PRODUCT_ID1(2, true),
    SYSTEM_AUTO_RESET_SETTING(1, false),
    SYSTEM_AUTO_RESET_TIMER(2, false);

    private final int _width;
    private final boolean _hex;

    ServiceProgram(int width, boolean hex) {
        _width = width;
        _hex = hex;
    }

    public String getName() {
        return name();
    }

    int getWidth() {
        return _width;
    }

    boolean isHex() {
        return _hex;
    }
}
