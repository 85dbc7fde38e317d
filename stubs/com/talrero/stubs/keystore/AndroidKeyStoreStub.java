/*
 * Stand-in for the device's AndroidKeyStore, for tests under Robolectric.
 *
 * It replaces the "AndroidKeyStore" JCA provider of a real device, which Robolectric lacks: a
 * KeyStore whose entries live in memory, KeyPairGenerators for RSA and EC and a KeyGenerator for
 * AES. The keys are ordinary software keys from the JVM's own providers (the JDK's, or Conscrypt
 * inside Robolectric): no hardware, no user authentication. Each key pair is stored with a
 * self-signed certificate, as the device does.
 */
package com.talrero.stubs.keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

/**
 * A JCA provider named "AndroidKeyStore" serving KeyStore "AndroidKeyStore", KeyPairGenerator
 * "RSA" and "EC" and KeyGenerator "AES", all backed by one in-memory table of entries.
 */
public final class AndroidKeyStoreStub extends Provider {

    private static final long serialVersionUID = 1L;

    private static final String NAME = "AndroidKeyStore";

    /** Every KeyStore instance sees these entries, as every instance on a device sees the same keys. */
    private static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    /** Used by the certificate builders only; never registered with Security. */
    private static final Provider SPONGY = new BouncyCastleProvider();

    private AndroidKeyStoreStub() {
        super(NAME, "1.0", "In-memory stand-in for the AndroidKeyStore");
        putService(new SpiService(this, "KeyStore", NAME, Store.class, Store::new));
        putService(new SpiService(this, "KeyPairGenerator", "RSA", PairGenerator.class,
                () -> new PairGenerator("RSA")));
        putService(new SpiService(this, "KeyPairGenerator", "EC", PairGenerator.class,
                () -> new PairGenerator("EC")));
        putService(new SpiService(this, "KeyGenerator", "AES", SecretGenerator.class,
                SecretGenerator::new));
    }

    /**
     * Registers a fresh provider, replacing any "AndroidKeyStore" provider registered before
     * (for example by another Robolectric sandbox). It goes last in the provider list, as on a
     * device, so that lookups without a provider name still find the JVM's own implementations.
     */
    public static void install() {
        Security.removeProvider(NAME);
        Security.insertProviderAt(new AndroidKeyStoreStub(), Security.getProviders().length + 1);
    }

    /** A service that builds its SPI directly instead of by reflection. */
    private static final class SpiService extends Provider.Service {

        private final Supplier<Object> factory;

        SpiService(Provider provider, String type, String algorithm, Class<?> spi,
                Supplier<Object> factory) {
            super(provider, type, algorithm, spi.getName(), null, null);
            this.factory = factory;
        }

        /** Returns a new SPI instance; the parameter is unused. */
        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }
    }

    /** KeyStore "AndroidKeyStore": a view of ENTRIES; load(null) is all it needs. */
    private static final class Store extends KeyStoreSpi {

        /** Accepts load(null): there is nothing to read. */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the entries are already in memory.
        }

        /** Returns the entry stored under the alias, or null; the protection is ignored. */
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        /** Returns the secret or private key stored under the alias, or null. */
        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.SecretKeyEntry) {
                return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            }
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            }
            return null;
        }

        /** Returns the certificate chain of a key pair entry, or null. */
        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry
                    ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        /** Returns the certificate of a key pair entry, or null. */
        @Override
        public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry
                    ? ((KeyStore.PrivateKeyEntry) entry).getCertificate() : null;
        }

        /** Forgets the entry stored under the alias, if any. */
        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        /** Returns a snapshot of the aliases. */
        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
        }

        /** Tells whether an entry is stored under the alias. */
        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        /** Returns the number of entries. */
        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        // The app uses none of the operations below.

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }

    /** KeyPairGenerator "RSA" / "EC": a JDK key pair, stored with a self-signed certificate. */
    private static final class PairGenerator extends KeyPairGeneratorSpi {

        private final String requested;
        private String alias;
        private String algorithm;
        private int keySize;
        private X500Principal subject;
        private BigInteger serial;
        private Date notBefore;
        private Date notAfter;

        PairGenerator(String requested) {
            this.requested = requested;
        }

        /** Unsupported: the alias must come from a spec. */
        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialise with a KeyGenParameterSpec");
        }

        /** Takes the alias, key size, key type and certificate fields from the spec. */
        @Override
        @SuppressWarnings("deprecation") // KeyPairGeneratorSpec is the app's older path
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
                alias = spec.getKeystoreAlias();
                algorithm = requested;
                keySize = spec.getKeySize();
                subject = spec.getCertificateSubject();
                serial = spec.getCertificateSerialNumber();
                notBefore = spec.getCertificateNotBefore();
                notAfter = spec.getCertificateNotAfter();
            } else if (params instanceof KeyPairGeneratorSpec) {
                KeyPairGeneratorSpec spec = (KeyPairGeneratorSpec) params;
                alias = spec.getKeystoreAlias();
                algorithm = spec.getKeyType() != null ? spec.getKeyType() : requested;
                keySize = spec.getKeySize();
                subject = spec.getSubjectDN();
                serial = spec.getSerialNumber();
                notBefore = spec.getStartDate();
                notAfter = spec.getEndDate();
            } else {
                throw new InvalidAlgorithmParameterException(
                        "expected a KeyGenParameterSpec or a KeyPairGeneratorSpec, got " + params);
            }
        }

        /** Generates the pair and stores it under the alias with a self-signed certificate. */
        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) {
                throw new IllegalStateException("not initialised");
            }
            boolean ec = "EC".equalsIgnoreCase(algorithm);
            try {
                // No provider name: SunEC fails inside Robolectric, where Conscrypt comes first.
                // This provider is last in the list, so the lookup never finds it.
                KeyPairGenerator jdk = KeyPairGenerator.getInstance(ec ? "EC" : "RSA");
                jdk.initialize(keySize > 0 ? keySize : ec ? 256 : 2048);
                KeyPair pair = jdk.generateKeyPair();
                X509Certificate certificate = selfSigned(pair, ec);
                ENTRIES.put(alias, new KeyStore.PrivateKeyEntry(
                        pair.getPrivate(), new Certificate[] {certificate}));
                return pair;
            } catch (Exception e) {
                throw new ProviderException("cannot generate the " + algorithm + " key pair", e);
            }
        }

        private X509Certificate selfSigned(KeyPair pair, boolean ec) throws Exception {
            X500Principal name = subject != null ? subject : new X500Principal("CN=" + alias);
            Date from = notBefore != null ? notBefore : new Date();
            Date to = notAfter != null ? notAfter : new Date(from.getTime() + 365L * 24 * 3600 * 1000);
            ContentSigner signer = new JcaContentSignerBuilder(ec ? "SHA256withECDSA" : "SHA256withRSA")
                    .setProvider(SPONGY).build(pair.getPrivate());
            X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name,
                    serial != null ? serial : BigInteger.ONE, from, to, name, pair.getPublic())
                    .build(signer);
            return new JcaX509CertificateConverter().setProvider(SPONGY).getCertificate(holder);
        }
    }

    /** KeyGenerator "AES": a JDK AES key, stored as a secret key entry. */
    private static final class SecretGenerator extends KeyGeneratorSpi {

        private String alias;
        private int keySize;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("initialise with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("expected a KeyGenParameterSpec, got " + params);
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            keySize = spec.getKeySize();
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) {
                throw new IllegalStateException("not initialised");
            }
            try {
                KeyGenerator jdk = KeyGenerator.getInstance("AES");
                jdk.init(keySize > 0 ? keySize : 256);
                SecretKey key = jdk.generateKey();
                ENTRIES.put(alias, new KeyStore.SecretKeyEntry(key));
                return key;
            } catch (Exception e) {
                throw new ProviderException("cannot generate the AES key", e);
            }
        }
    }
}
