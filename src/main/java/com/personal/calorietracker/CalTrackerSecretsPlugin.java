/*
 * Stores one API key string for the web layer, encrypted with an AES-GCM key kept in the Android
 * Keystore. key() fetches that Keystore key under a fixed alias and creates it on first use.
 * saveKey and loadKey use it to encrypt into, or decrypt from, a private preferences file that
 * holds the ciphertext and its IV as Base64 strings. clearKey and a failed decryption both wipe
 * that file but leave the Keystore key in place for the next save.
 */
package com.personal.calorietracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "CalTrackerSecrets")
public class CalTrackerSecretsPlugin extends Plugin {
    /**
     * If this alias changes, key() creates a new Keystore key, old ciphertext no longer decrypts,
     * and loadKey clears it.
     */
    private static final String ALIAS = "caltracker_gemini_key";

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences("caltracker_secrets", Context.MODE_PRIVATE);
    }

    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null opens the Android Keystore, which takes no file or password.
        store.load(null);
        if (store.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) store.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // GCM with no padding matches the "AES/GCM/NoPadding" transformation used by both save and
        // load.
        generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    @PluginMethod
    public void saveKey(PluginCall call) {
        String value = call.getString("key", "").trim();
        // Length is checked after trimming and must be 10 to 500 characters.
        if (value.length() < 10 || value.length() > 500) {
            call.reject("Invalid Gemini key.");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher chooses one; it is read back with getIV and stored
            // because decryption needs the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            String encrypted = Base64.encodeToString(
                cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP
            );
            String iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            // Both strings go through one editor so they are written together.
            preferences().edit().putString("gemini", encrypted).putString("gemini_iv", iv).apply();
            call.resolve();
        } catch (Exception exception) {
            call.reject("Could not protect the Gemini key.");
        }
    }

    @PluginMethod
    public void loadKey(PluginCall call) {
        JSObject result = new JSObject();
        String encrypted = preferences().getString("gemini", "");
        String iv = preferences().getString("gemini_iv", "");
        // If either part is missing, the call resolves with an empty key instead of rejecting.
        if (encrypted.isEmpty() || iv.isEmpty()) {
            result.put("key", "");
            call.resolve(result);
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                Cipher.DECRYPT_MODE,
                key(),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
            );
            String plain = new String(
                cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)),
                StandardCharsets.UTF_8
            );
            result.put("key", plain);
        } catch (Exception exception) {
            // Any failure, such as a replaced Keystore key or damaged data, wipes the stored
            // strings so later loads return empty until the key is saved again.
            preferences().edit().clear().apply();
            result.put("key", "");
        }
        call.resolve(result);
    }

    @PluginMethod
    public void clearKey(PluginCall call) {
        // Removes only the stored ciphertext and IV; key() reuses the existing Keystore key on the
        // next save.
        preferences().edit().clear().apply();
        call.resolve();
    }
}
