// Stands in for Ricoh's RXOP SDK (not served by any registry): the value of one SP, kept as its raw
// big-endian bytes and read or written in the SP's notation.
package ricoh.rxop.rxsp;

public class SPValue {

    private final ServiceProgram _serviceProgram;
    private byte[] _bytes;

    public SPValue(ServiceProgram serviceProgram, byte[] bytes) {
        _serviceProgram = serviceProgram;
        _bytes = bytes;
    }

    public ServiceProgram getServiceProgram() {
        return _serviceProgram;
    }

    public void setValue(String text) {
        _bytes = toBytes(text, _serviceProgram.isHex() ? 16 : 10, _serviceProgram.getWidth());
    }

    public ByteArray getByteArray() {
        return new ByteArray(_bytes);
    }

    public String toDisplayString() {
        long number = 0;
        for (byte b : _bytes) {
            number = number << 8 | (b & 0xff);
        }
        return _serviceProgram.isHex() ? toString() : Long.toString(number);
    }

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        for (byte b : _bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // parses text in the given radix into width bytes, big-endian; a NumberFormatException is an IllegalArgumentException
    static byte[] toBytes(String text, int radix, int width) {
        long number = Long.parseLong(text, radix);
        if (number < 0 || number >= 1L << 8 * width) {
            throw new IllegalArgumentException(text + " does not fit in " + width + " bytes");
        }
        byte[] bytes = new byte[width];
        for (int i = width - 1; i >= 0; i--, number >>= 8) {
            bytes[i] = (byte) number;
        }
        return bytes;
    }
}
