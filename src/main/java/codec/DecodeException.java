package codec;

/**
 * Thrown by Base64Codec.decode for text that is not valid base64.
 */
public class DecodeException extends Exception {
    /**
     * The IllegalArgumentException stays as cause, keeping its message.
     */
    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
