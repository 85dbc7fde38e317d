/*
 * Keeps the SDK's keys in the Android Keystore. A single shared instance loads the
 * "AndroidKeyStore" once. It then creates an asymmetric key pair with either the newer
 * KeyGenParameterSpec or the older KeyPairGeneratorSpec, and can look up or delete that pair. It
 * also fetches or creates AES keys by alias. The key pair's alias is the user ID stored in
 * GoSignPreferences, so generation, getPrivateKey and deleteKey find the same entry only while
 * that ID stays the same. It can also derive an AES key from an OTP without using the keystore.
 */
package com.fenmevex.sdk.managers;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.fenmevex.sdk.GoSignPreferences;
import com.fenmevex.sdk.GoSignSDK;
import com.fenmevex.sdk.utils.Utils;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeypairManager {
    private static KeypairManager instance;

    private KeyStore keyStore;

    /**
     * Returns the pair from the last successful generate call in this process, or null before any;
     * the keystore is not read here.
     */
    public KeyPair getKeypair() {
        return keyPair;
    }

    private KeyPair keyPair;

    /**
     * The first call creates the instance, and any exception from loading the keystore reaches
     * that caller.
     */
    public static KeypairManager getInstance() throws Exception {
        if (instance == null) {
            instance = new KeypairManager();
        }
        return instance;
    }

    private KeypairManager() throws Exception {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    public KeyPair generateHardwareKeyPair(int keySize, String keyAlgorithm) throws Exception {
        String type = keyAlgorithm;
        // "ECDSA" in any letter case becomes "EC", the name KeyPairGenerator accepts; other names
        // pass through unchanged.
        if (type.equalsIgnoreCase("ECDSA"))
            type = "EC";

        // Key generation runs with an English default locale, which is restored afterwards, also
        // when generation fails
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("en"));
        try {
            Calendar calContDate = Calendar.getInstance();
            calContDate.add(Calendar.YEAR, 3);

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(type, "AndroidKeyStore");

            // The key needs user authentication before each use, allows SHA-256 and SHA-512
            // digests with RSA PKCS#1 signature padding, and is valid until three years from now.
            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(
                            GoSignPreferences.getUserID(),
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                                    | KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setKeySize(keySize)
                            .setUserAuthenticationRequired(true)
                            .setKeyValidityEnd(calContDate.getTime())
                            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                            .build());

            // Stored in the field so getKeypair can return it; if generation throws, the field
            // keeps its earlier value.
            keyPair = keyPairGenerator.generateKeyPair();
        } finally {
            Locale.setDefault(locale);
        }
        return keyPair;
    }

    public KeyPair generateSoftwareKeyPair(int keySize, String keyAlgorithm) throws Exception {

        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("en"));
        try {
            Calendar calContDate = Calendar.getInstance();
            calContDate.add(Calendar.YEAR, 3);

            String type = keyAlgorithm;
            if (type.equalsIgnoreCase("ECDSA"))
                type = "EC";

            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(type, "AndroidKeyStore");
            // The subject CN and the alias are both the user ID, the serial number is 1, and
            // validity runs from now for three years.
            keyPairGenerator.initialize(new KeyPairGeneratorSpec.Builder(GoSignSDK.getContext())
                    .setSubject(new X500Principal("CN=" + GoSignPreferences.getUserID()))
                    .setAlias(GoSignPreferences.getUserID())
                    .setSerialNumber(BigInteger.ONE)
                    .setKeySize(keySize)
                    .setKeyType(type)
                    .setStartDate(Calendar.getInstance().getTime())
                    .setEndDate(calContDate.getTime())
                    .build());

            keyPair = keyPairGenerator.generateKeyPair();
        } finally {
            Locale.setDefault(locale);
        }
        return keyPair;
    }

    public SecretKeySpec generateSecretKey(Context context, String otp) throws Exception {
        String deviceId = Utils.getDeviceId(context);
        if (deviceId != null && !deviceId.isEmpty())
            otp = otp + deviceId;
        // Example: with OTP "1234" and a non-empty device ID "abc", "1234abc" is hashed; with a
        // null or empty device ID only "1234" is hashed.
        byte[] key = otp.getBytes("UTF-8");
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        key = sha.digest(key);
        // SHA-1 gives 20 bytes and the first 16 are kept, making a 128-bit AES key; the same OTP
        // and device ID always give the same key.
        key = Arrays.copyOf(key, 16);
        return new SecretKeySpec(key, "AES");
    }

    public PrivateKey getPrivateKey() {
        try {
            // Both a missing entry and an entry that is not a private key entry give null, and so
            // does any exception.
            KeyStore.Entry entry = keyStore.getEntry(GoSignPreferences.getUserID(), null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return null;
    }

    public void deleteKey() throws Exception {
        KeypairManager.getInstance().keyStore.deleteEntry(GoSignPreferences.getUserID());
    }

    public Key getKey(String alias, char[] password) throws Exception {
        // The cast expects a symmetric entry; when no key exists under the alias,
        // generateSymmetricKey is called instead.
        SecretKey key = (SecretKey) keyStore.getKey(alias, password);
        if (key != null)
            return key;
        else
            return generateSymmetricKey(alias);
    }

    public SecretKey generateSymmetricKey(String alias) throws Exception {
        SecretKey key = null;
        // Reloading replaces the shared keyStore field that getPrivateKey and getKey also read.
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // If the alias already exists, no key is generated and null is returned.
        if (!keyStore.containsAlias(alias)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // Randomized encryption is not required, so callers may supply their own GCM IV.
            keyGenerator.init(new KeyGenParameterSpec.Builder(
                    alias,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .build());
            key = keyGenerator.generateKey();
        }
        return key;
    }
}
