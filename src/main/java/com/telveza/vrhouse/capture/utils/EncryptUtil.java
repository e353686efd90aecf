/*
 * Encrypts and decrypts strings with one AES key for the whole process. getInstance builds the
 * single instance, which loads the key from preferences or generates and stores a new 128-bit key.
 * encrypt puts a fresh random IV before the ciphertext and Base64-encodes both; decrypt splits
 * that layout apart again, so it reads only output made with the same stored key. Any
 * cryptographic or format failure is rethrown as an IllegalStateException.
 */
package com.telveza.vrhouse.capture.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short texts, stored as Base64 text. The key is made on first use and kept in
 * the app's private preferences.
 */
public class EncryptUtil {
    private static final String PREFERENCES = "vrhouse_key";
    private static final String KEY = "aes_key";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static EncryptUtil instance;

    private final SecretKeySpec key;

    private EncryptUtil(Context context) {
        // Uses the application context, so the singleton keeps no reference to an Activity passed
        // in.
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String stored = sp.getString(KEY, null);
        byte[] keyBytes;
        if (stored == null) {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(128);
                keyBytes = generator.generateKey().getEncoded();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // commit writes synchronously, so the key is stored before any text is encrypted with
            // it; NO_WRAP matches the decode in the other branch.
            sp.edit().putString(KEY, Base64.encodeToString(keyBytes, Base64.NO_WRAP)).commit();
        } else {
            keyBytes = Base64.decode(stored, Base64.NO_WRAP);
        }
        key = new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * synchronized so two first calls cannot make two instances, each generating and storing its
     * own key.
     */
    public static synchronized EncryptUtil getInstance(Context context) {
        if (instance == null) {
            instance = new EncryptUtil(context);
        }
        return instance;
    }

    public String encrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // A new random 16-byte IV for each call, so encrypting the same text twice gives
            // different outputs.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The output is the IV followed by the ciphertext. For example, a 5-byte text pads to
            // one 16-byte block, so 32 bytes are encoded as 44 Base64 characters.
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String decrypt(String text) {
        try {
            byte[] in = Base64.decode(text, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are read as the IV and the rest as ciphertext. Input shorter than
            // 16 bytes, a different key or altered text fails here or in doFinal and surfaces as
            // an IllegalStateException.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
