// Stands in for Ricoh's RXOP SDK (not served by any registry): the raw bytes of an SP value.
package ricoh.rxop.rxsp;

public class ByteArray {

    private final byte[] _bytes;

    public ByteArray(byte[] bytes) {
        _bytes = bytes;
    }

    public byte[] getBytes() {
        return _bytes;
    }
}
