/*
 * Converts strings to and from a Base64 text form. encryptString takes the UTF-8 bytes, gzips
 * them, encrypts them with AES keyed directly by the key string's UTF-8 bytes, then Base64-encodes
 * the result. decryptString runs those steps in reverse order. The byte-level helpers are public
 * and usable alone, but the string methods depend on compress-then-encrypt, so text from one must
 * go through the other. Nothing is shared between calls, since each call builds its own cipher and
 * streams.
 */
package app.util;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class PayloadCodec {
    public static String decryptString(String encodedString, String secureKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Decodes with the same DEFAULT flag that encryptString encodes with, so its output is
        // accepted here.
        byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
        byte[] decryptedBytes = decryptBytes(decodedBytes, secureKey);
        byte[] decompressedBytes = decompress(decryptedBytes);
        return new String(decompressedBytes, "UTF-8");
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        OutputStream gzipStream = new GZIPOutputStream(byteStream);
        gzipStream.write(data);
        // close() must come before toByteArray, because closing flushes the remaining deflated
        // data and writes the gzip trailer.
        gzipStream.close();
        return byteStream.toByteArray();
    }

    public static String encryptString(String plainText, String secureKey) throws IOException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] originalBytes = plainText.getBytes("UTF-8");
        byte[] compressedBytes = compress(originalBytes);
        byte[] encryptedBytes = encryptBytes(compressedBytes, secureKey);
        return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
    }

    public static byte[] decompress(byte[] data) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        try (InputStream gzipStream = new GZIPInputStream(byteStream)) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int len = gzipStream.read(buffer);
                // read returns -1 only at end of stream, and a zero-length read appends nothing.
                // try-with-resources closes the gzip stream on both the return and an exception.
                if (len == -1) {
                    return outStream.toByteArray();
                }
                outStream.write(buffer, 0, len);
            }
        }
    }

    public static byte[] decryptBytes(byte[] encryptedData, String secureKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES");
        // AES accepts only 16-, 24- or 32-byte keys, so a key string of any other UTF-8 length
        // makes init throw InvalidKeyException. A multi-byte character counts for several bytes.
        // The transformation string matches encryptBytes, so both use the provider's same default
        // mode and padding.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secureKey.getBytes("UTF-8"), "AES"));
        return cipher.doFinal(encryptedData);
    }

    public static byte[] encryptBytes(byte[] originalData, String secureKey) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secureKey.getBytes("UTF-8"), "AES"));
        return cipher.doFinal(originalData);
    }
}
