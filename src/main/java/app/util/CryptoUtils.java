/*
 * Holds the steps of the backup encoding: in-memory gzip, a fresh random 256-bit AES key and
 * 16-byte IV, and AES/CBC encryption or decryption with PKCS5 padding. The methods keep no state.
 * The caller must decrypt with the same key bytes and IV that were used to encrypt.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Gzip and AES (CBC, PKCS5 padding) helpers of the settings backup.
 */
public class CryptoUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static byte[] gzipCompress(byte[] input) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Closing the gzip stream before reading bos writes the gzip trailer. Reading inside the
        // try would return an incomplete stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
            gzip.write(input);
        }
        return bos.toByteArray();
    }

    public static byte[] gzipDecompress(byte[] input) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(input))) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads in 4096-byte blocks until the stream ends, so the output can be larger than
            // any one buffer.
            while ((read = gzip.read(buffer)) != -1) {
                bos.write(buffer, 0, read);
            }
            return bos.toByteArray();
        }
    }

    public static SecretKey newAesKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        return generator.generateKey();
    }

    public static IvParameterSpec newIv() {
        byte[] iv = new byte[16];
        // Each call draws a new random IV, so encrypting the same data twice gives different
        // bytes.
        new SecureRandom().nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    public static byte[] aesEncrypt(byte[] input, SecretKey key, IvParameterSpec iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        // PKCS5 padding fills the data out to whole 16-byte blocks: 20 input bytes give 32 bytes
        // of ciphertext.
        return cipher.doFinal(input);
    }

    public static byte[] aesDecrypt(byte[] input, SecretKeySpec key, IvParameterSpec iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // doFinal strips the padding again and returns the plaintext at its original length.
        return cipher.doFinal(input);
    }
}
