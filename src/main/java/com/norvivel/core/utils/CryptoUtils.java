/*
 * Encrypts and decrypts strings with a passphrase: both public methods derive the same AES key
 * through secretKey, and decrypt reads back exactly the IV-then-cipher-text layout that encrypt
 * writes, so the two must change together.
 */
package com.norvivel.core.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 对称加解密：AES/CBC/PKCS5Padding，密钥为key字符串的SHA-256摘要。
 * The output is Base64 of a random 16-byte IV followed by the cipher text, so the same text
 * encrypts differently each time while decrypt(key, encrypt(key, text)) gives the text back.
 * Neither method throws: a failure is printed and null is returned.
 */
public class CryptoUtils {

    /**
     * Both methods must use the same transformation; CBC with PKCS5 padding makes the cipher text
     * a whole number of 16-byte blocks.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES block size; the IV is exactly one block and fills the first 16 bytes of the decoded
     * output.
     */
    private static final int IV_LENGTH = 16;

    public static String encrypt(String key, String text) {
        if (key == null || text == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes("UTF-8"));
            // Example: "abc" is 3 bytes, padded to one 16-byte block, so out is 32 bytes and the
            // Base64 string 44 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A null or empty input, a wrong key or text that was not made by encrypt gives null.
     */
    public static String decrypt(String key, String encrypted) {
        if (key == null || encrypted == null || encrypted.length() == 0) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            // Data no longer than the IV carries no cipher text, so it is rejected before the
            // cipher is set up; malformed Base64 throws and lands in the catch.
            if (data.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        // A SHA-256 digest is always 32 bytes, so a key string of any length yields a 256-bit AES
        // key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("UTF-8"));
        return new SecretKeySpec(digest, "AES");
    }
}
