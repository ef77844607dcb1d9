/*
 * Turns text into a stored form and back according to an EncryptionVersion. For any version other
 * than NONE, encrypt puts the cipher's IV before the AES/GCM output and Base64-encodes both.
 * Decrypt splits the decoded bytes at IV_LENGTH to rebuild the GCM parameters. Both methods share
 * one key, fetched from androidInterface on first use and kept for the life of the process. Any
 * exception is logged and becomes null, so a caller cannot tell a failed call from null input.
 */
package com.evdedex.infra.controller;

import android.util.Base64;

import com.evdedex.infra.log.LPLog;
import com.evdedex.infra.utils.EncryptionVersion;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts stored text. VERSION_1 is AES/GCM with the key that AndroidInterface
 * keeps in the platform key store, written as Base64 of IV + cipher text; NONE leaves the text as
 * it is. Null stays null.
 */
public class DBEncryptionHelper {
    private static final String TAG = "DBEncryptionHelper";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    private static final AndroidInterface androidInterface = new AndroidKeyStoreInterface();
    private static final CipherWrapperFactory cipherWrapperFactory = new CipherWrapperFactory();
    private static SecretKey key;

    /**
     * Synchronized so that threads asking for the key for the first time at once create and read
     * it only once; later calls return the cached field.
     */
    private static synchronized SecretKey key() {
        if (key == null) {
            androidInterface.createKeystoreAESKeyIfNecessary();
            key = androidInterface.secretKey();
        }
        return key;
    }

    public static String encrypt(EncryptionVersion version, String plainText) {
        if (plainText == null || version == EncryptionVersion.NONE) return plainText;
        try {
            CipherWrapper cipher = cipherWrapperFactory.createCipherWrapper(TRANSFORMATION, Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.iv();
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            // The buffer is sized for both parts, with the IV first and the cipher output after
            // it. For example, a 12-byte IV and 21 output bytes give 33 bytes, which become 44
            // Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            LPLog.INSTANCE.e(TAG, "encrypt failed", e);
            return null;
        }
    }

    /**
     * Empty text is returned as it is; text that does not decrypt gives null.
     */
    public static String decrypt(EncryptionVersion version, String encrypted) {
        if (encrypted == null || encrypted.isEmpty() || version == EncryptionVersion.NONE) return encrypted;
        try {
            byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
            // The first IV_LENGTH (12) bytes are the IV and the tag is 128 bits. With 40 decoded
            // bytes, bytes 12 to 39 hold cipher text and tag, which decrypt to 12 bytes of text.
            // Input shorter than the IV throws and ends as null.
            CipherWrapper cipher = cipherWrapperFactory.createCipherWrapper(TRANSFORMATION, Cipher.DECRYPT_MODE, key(),
                    new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(Arrays.copyOfRange(in, IV_LENGTH, in.length)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            LPLog.INSTANCE.e(TAG, "decrypt failed", e);
            return null;
        }
    }
}
