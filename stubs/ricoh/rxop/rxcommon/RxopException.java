// Stands in for Ricoh's RXOP SDK (not served by any registry): the error its calls throw.
package ricoh.rxop.rxcommon;

public class RxopException extends Exception {

    public RxopException(String message) {
        super(message);
    }
}
