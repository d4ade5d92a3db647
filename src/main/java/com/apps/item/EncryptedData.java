package com.apps.item;

/**
 * The backup file written by SettingsViewModel.exportData: the AES-encrypted, gzipped export
 * together with its key and IV (Gson-serialised).
 */
public class EncryptedData {
    private final byte[] data;
    /**
     * Raw bytes; decryption needs them rebuilt as SecretKeySpec and IvParameterSpec, the types
     * aesDecrypt takes.
     */
    private final byte[] key;
    private final byte[] iv;

    public EncryptedData(byte[] data, byte[] key, byte[] iv) {
        this.data = data;
        this.key = key;
        this.iv = iv;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getIv() {
        return iv;
    }
}
