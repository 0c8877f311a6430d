/*
 * Generators store each new key under the spec's alias in one static map, which the KeyStore class
 * only reads from and deletes from. Entries set through the KeyStore API are refused.
 */
package keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Android Keystore, a device service that Robolectric lacks. Keys are made by the
 * JDK and kept in memory for the process, so entries last across getInstance and load(null). It
 * serves KeyStore "AndroidKeyStore", KeyPairGenerator "RSA" taking a KeyPairGeneratorSpec,
 * KeyGenerator "AES" taking a KeyGenParameterSpec, and, under the provider name "AndroidOpenSSL",
 * Cipher "RSA/ECB/PKCS1Padding" handed on to the JDK. Tests and the start install it, as the
 * platform does on a device; the app's own code never does. A key's user-authentication rule is
 * left to the fingerprint shadow.
 */
public class AndroidKeyStoreProvider extends Provider {

    static final Map<String, KeyStore.Entry> ENTRIES = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", 1.0, "Android Keystore stand-in");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyPairGenerator.RSA", RsaGenerator.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static void install() {
        Security.addProvider(new AndroidKeyStoreProvider());
        Provider openSsl = new Provider("AndroidOpenSSL", 1.0, "RSA cipher of the JDK") {
            {
                putService(new Service(this, "Cipher", "RSA/ECB/PKCS1Padding", "", null, null) {
                    @Override
                    public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
                        return Security.getProvider("SunJCE").getService("Cipher", "RSA").newInstance(parameter);
                    }
                });
            }
        };
        Security.addProvider(openSsl);
    }

    public static class Store extends KeyStoreSpi {
        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            return ENTRIES.get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            if (entry instanceof KeyStore.PrivateKeyEntry)
                return ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
            return entry instanceof KeyStore.SecretKeyEntry ? ((KeyStore.SecretKeyEntry) entry).getSecretKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry entry = ENTRIES.get(alias);
            return entry instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) entry).getCertificateChain() : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Gives the current time on each call, whereas the Android Keystore reports when the
            // key was made.
            return ENTRIES.containsKey(alias) ? new Date() : null;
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
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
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
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static class RsaGenerator extends KeyPairGeneratorSpi {
        private String m_Alias;

        @Override
        public void initialize(int keysize, SecureRandom random) {
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            m_Alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
                // Always 2048 bits, ignoring the spec's key size, subject and validity, which the
                // Android Keystore applies to the key and its certificate.
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                ENTRIES.put(m_Alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{new PublicKeyCertificate(pair.getPublic())}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private String m_Alias;
        private SecureRandom m_Random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            m_Alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Always a 256-bit key; the spec's key size, purposes and block modes are ignored,
            // though the Android Keystore enforces them when the key is used.
            byte[] key = new byte[32];
            m_Random.nextBytes(key);
            SecretKey secretKey = new SecretKeySpec(key, "AES");
            ENTRIES.put(m_Alias, new KeyStore.SecretKeyEntry(secretKey));
            return secretKey;
        }
    }

    /**
     * The least certificate a PrivateKeyEntry takes: it only carries the public key.
     */
    static class PublicKeyCertificate extends Certificate {
        private final PublicKey m_PublicKey;

        PublicKeyCertificate(PublicKey publicKey) {
            super("X.509");
            m_PublicKey = publicKey;
        }

        @Override
        public byte[] getEncoded() {
            return m_PublicKey.getEncoded();
        }

        @Override
        public void verify(PublicKey key) {
        }

        @Override
        public void verify(PublicKey key, String sigProvider) {
        }

        @Override
        public String toString() {
            return "PublicKeyCertificate " + m_PublicKey;
        }

        @Override
        public PublicKey getPublicKey() {
            return m_PublicKey;
        }
    }
}
