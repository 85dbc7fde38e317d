package com.fenmevex.sdk.managers;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.spongycastle.asn1.ASN1ObjectIdentifier;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.operator.ContentSigner;

/**
 * <p>Class that handles data signing and related operations </p>.
 *
 * @see "KeypairManager"
 */
public class SigningManager {

    public static final String DEFAULT_SIGNATURE_ALGORITHM_EC = "SHA256withECDSA";
    public static final String DEFAULT_SIGNATURE_ALGORITHM_RSA = "SHA256withRSA";
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;
    private static SigningManager instance;
    private boolean isDeviceSecurityChanged;
    private Signature signature;
    private KeyStore keyStore;

    public boolean isDeviceSecurityChanged() {
        return isDeviceSecurityChanged;
    }

    public void setDeviceSecurityChanged(boolean deviceSecurityChanged) {
        isDeviceSecurityChanged = deviceSecurityChanged;
    }

    public static SigningManager getInstance() throws Exception {
        if (instance == null) {
            instance = new SigningManager();
        }
        return instance;
    }

    public Signature getSignature() {

        return signature;
    }

    private SigningManager() throws Exception {
        initialize();
    }

    /**
     * Method that initializes {@link KeyStore} instance
     */
    public void initialize() throws Exception {

        //get the android keystore
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
    }

    /**
     * Method that signs given data using private key
     *
     * @param data -> data to be signed
     * @return byte array of signed passed data
     */
    public byte[] signData(byte[] data) throws Exception {

        signature.update(data);
        return signature.sign();
    }

    /**
     * Method to verify data using the provided public key, with a fresh Signature of the same
     * algorithm so that the signing one stays ready to sign
     *
     * @param data       the data to be verified
     * @param signedData the signature of data, as signData returns it
     * @param publicKey  the public key
     * @return {@code true} if verified
     */
    public boolean verifyData(byte[] data, byte[] signedData, PublicKey publicKey) throws Exception {

        Signature verifier = Signature.getInstance(signature.getAlgorithm());
        verifier.initVerify(publicKey);
        verifier.update(data);
        return verifier.verify(signedData);
    }


    public boolean initSignature(String algoritm) {

        isDeviceSecurityChanged = false;
        try {
            PrivateKey privateKey = KeypairManager.getInstance().getPrivateKey();

            if (privateKey != null) {

                //initialize the signature
                signature = Signature.getInstance(algoritm);

                //initialize the signature with the private key
                signature.initSign(privateKey);
            }else{
                isDeviceSecurityChanged = true;
                return false;
            }

        }catch (KeyPermanentlyInvalidatedException e){
            e.printStackTrace();
            isDeviceSecurityChanged = true;
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Method encrypts the given data with the key identified in keystore by the param alias
     *
     * @param alias -> the alias of the key used for encription
     * @param data  -> the data to be encrypted
     * @return String of encrypted data
     */
    public String encryptData(String alias, String data) throws Exception {

        if (data != null && !data.isEmpty()) {
            SecretKey secret = (SecretKey) KeypairManager.getInstance().getKey(alias, null);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            byte[] iv = cipher.getIV();

            byte[] encryptedBytes = cipher.doFinal(data.getBytes());
            byte[] output = new byte[iv.length + encryptedBytes.length];
            System.arraycopy(iv, 0, output, 0, iv.length);
            System.arraycopy(encryptedBytes, 0, output, iv.length, encryptedBytes.length);
            data = Base64.encodeToString(output, Base64.DEFAULT);
        }


        return data;
    }

    /**
     * Method decrypts the given data with the key identified in keystore by the param alias
     *
     * @param alias -> the alias of the key used for decription
     * @param data  -> the data to be decrypted
     * @return String of decrypted data
     */
    public String decryptData(String alias, String data) throws Exception {

        if (data != null && !data.isEmpty()) {
            SecretKey secret = (SecretKey) KeypairManager.getInstance().getKey(alias, null);
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            //data is Base64 encoded
            byte[] encryptedBytes = Base64.decode(data, Base64.DEFAULT);
            byte[] decryptedBytes = null;

            if (encryptedBytes.length >= GCM_IV_LENGTH + GCM_TAG_LENGTH / 8) {
                try {
                    cipher.init(Cipher.DECRYPT_MODE, secret,
                            new GCMParameterSpec(GCM_TAG_LENGTH, encryptedBytes, 0, GCM_IV_LENGTH));
                    decryptedBytes = cipher.doFinal(encryptedBytes, GCM_IV_LENGTH,
                            encryptedBytes.length - GCM_IV_LENGTH);
                } catch (AEADBadTagException e) {
                    decryptedBytes = null;
                }
            }

            if (decryptedBytes == null) {
                //data stored in the earlier format without a leading IV
                cipher.init(Cipher.DECRYPT_MODE, secret, new GCMParameterSpec(GCM_TAG_LENGTH, "GoSignMobile".getBytes()));
                decryptedBytes = cipher.doFinal(encryptedBytes);
            }
            data = new String(decryptedBytes);
        }
        return data;
    }

    /**
     * A {@link ContentSigner} implementation backed by a {@link Signature}
     */
    public static class DataSigner implements ContentSigner {


        private static Map<String, AlgorithmIdentifier> ALGORITHMS = new HashMap<String, AlgorithmIdentifier>();

        static {

            ALGORITHMS.put("SHA1withECDSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                    "1.2.840.10045.4.1")));
            ALGORITHMS.put("SHA256withECDSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                    "1.2.840.10045.4.3.2")));
            ALGORITHMS.put("SHA384withECDSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                    "1.2.840.10045.4.3.3")));
            ALGORITHMS.put("SHA512withECDSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                    "1.2.840.10045.4.3.4")));
            ALGORITHMS.put("SHA1withRSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                    "1.2.840.113549.1.1.5")));
            ALGORITHMS.put("SHA256withRSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                    "1.2.840.113549.1.1.11")));
            ALGORITHMS.put("SHA384withRSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                    "1.2.840.113549.1.1.12")));
            ALGORITHMS.put("SHA512withRSA".toLowerCase(), new AlgorithmIdentifier(new ASN1ObjectIdentifier(
                    "1.2.840.113549.1.1.13")));
        }

        private String algorithm;
        private Signature signature;
        private ByteArrayOutputStream outputStream;

        /**
         * Constructor
         *
         * @param privateKey the private key
         * @param algorithm  the algorithm
         * @param signature  the initialized signature used for signing
         */
        public DataSigner(PrivateKey privateKey, String algorithm, Signature signature) {

            this.signature = signature;
            this.algorithm = algorithm.toLowerCase();
            try {
                this.outputStream = new ByteArrayOutputStream();
            } catch (Exception e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        @Override
        public AlgorithmIdentifier getAlgorithmIdentifier() {

            AlgorithmIdentifier id = ALGORITHMS.get(algorithm);

            if (id == null) {
                throw new IllegalArgumentException("Does not support algorithm: " + algorithm);
            }

            return id;
        }

        @Override
        public OutputStream getOutputStream() {

            return this.outputStream;
        }

        @Override
        public byte[] getSignature() {

            try {
                signature.update(this.outputStream.toByteArray());
                return signature.sign();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
