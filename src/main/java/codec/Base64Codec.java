package codec;

import android.util.Base64;

/**
 * Base64 decoding of the audio parts the server sends.
 */
public class Base64Codec {
    public static byte[] decode(String text) throws DecodeException {
        try {
            // Bad input surfaces as the checked DecodeException, not IllegalArgumentException.
            return Base64.decode(text, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new DecodeException("Invalid base64", e);
        }
    }
}
