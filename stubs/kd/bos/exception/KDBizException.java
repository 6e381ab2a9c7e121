// Stand-in of the host platform's API (kd.bos), for building and running fi-aef without the host.
package kd.bos.exception;

/** A business error shown to the user. */
public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
