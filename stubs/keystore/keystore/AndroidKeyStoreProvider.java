// Stands in for the Android keystore device, which the host lacks: a JCA provider named
// "AndroidKeyStore" whose key store keeps EC key pairs in memory (shared by every KeyStore instance,
// as the device's is) and whose "EC" key pair generator takes a KeyGenParameterSpec (alias, P-256).
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AndroidKeyStoreProvider extends java.security.Provider {
    public static final String NAME = "AndroidKeyStore";

    private static final Map<String, Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());

    private record Entry(KeyPair pair, Date created) {
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, StoreSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new StoreSpi();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", GeneratorSpi.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new GeneratorSpi();
            }
        });
    }

    /**
     * Adds the provider once. A provider left by another class loader (an earlier Robolectric
     * sandbox) is replaced, since its classes would not match this loader's.
     */
    public static synchronized void install() {
        java.security.Provider present = Security.getProvider(NAME);
        if (present != null && present.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        if (present != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    /** The device's certificate for a key: only its public key is of use here. */
    private static final class StandInCertificate extends Certificate {
        private final PublicKey publicKey;

        StandInCertificate(PublicKey publicKey) {
            super("X.509");
            this.publicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            // getEncoded gives only the public key's encoding, not the DER certificate that the
            // Android keystore returns. Both verify methods below always throw, whereas the
            // device's self-signed certificate can be checked.
            return publicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) throws CertificateException {
            throw new CertificateException("stand-in certificate");
        }

        @Override
        public void verify(PublicKey key, String sigProvider) throws CertificateException {
            throw new CertificateException("stand-in certificate");
        }

        @Override
        public String toString() {
            return "StandInCertificate[" + publicKey + "]";
        }

        @Override
        public PublicKey getPublicKey() {
            return publicKey;
        }
    }

    public static final class StoreSpi extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.pair().getPrivate();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Certificate c = engineGetCertificate(alias);
            return c == null ? null : new Certificate[]{c};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : new StandInCertificate(e.pair().getPublic());
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = ENTRIES.get(alias);
            return e == null ? null : e.created();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the generator");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("keys are made by the generator");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            List<String> aliases;
            synchronized (ENTRIES) {
                aliases = new ArrayList<>(ENTRIES.keySet());
            }
            return Collections.enumeration(aliases);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            synchronized (ENTRIES) {
                for (Map.Entry<String, Entry> e : ENTRIES.entrySet()) {
                    if (e.getValue().pair().getPublic().equals(cert.getPublicKey())) {
                        return e.getKey();
                    }
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the device keeps its keys");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Nothing to read: the entries live as long as the process.
        }
    }

    public static final class GeneratorSpi extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec naming the alias is required");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec s = (KeyGenParameterSpec) params;
            AlgorithmParameterSpec curve = s.getAlgorithmParameterSpec();
            // Only P-256 passes, while the Android keystore generator also takes other NIST curves
            // such as P-384 and P-521.
            boolean p256 = curve == null ? s.getKeySize() == -1 || s.getKeySize() == 256
                    : curve instanceof ECGenParameterSpec
                    && List.of("secp256r1", "prime256v1", "P-256").contains(((ECGenParameterSpec) curve).getName());
            if (!p256) {
                throw new InvalidAlgorithmParameterException("only P-256 is kept");
            }
            // Of the spec, only the alias is used later. Purposes, digests and validity dates are
            // ignored here, while the Android keystore enforces them when the key is used.
            this.spec = s;
            this.random = random;
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) {
                throw new IllegalStateException("not initialized");
            }
            try {
                // The first provider of the host that makes EC keys (this one is added last).
                KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
                g.initialize(new ECGenParameterSpec("secp256r1"), random == null ? new SecureRandom() : random);
                // The pair comes from an ordinary host provider, so its private key gives its
                // bytes from getEncoded, unlike an Android keystore private key, whose getEncoded
                // returns null.
                KeyPair pair = g.generateKeyPair();
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair, new Date()));
                return pair;
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
