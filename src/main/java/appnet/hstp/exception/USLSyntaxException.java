/*
 * Exception signalling malformed USL text, with the reason and offending USL.
 */
package appnet.hstp.exception;

/**
 * USL syntax exception.
 */
public class USLSyntaxException extends ServiceException {
    public USLSyntaxException(String usl, String reason) {
        // Message reads "reason: usl".
        super(reason + ": " + usl);
    }
}
