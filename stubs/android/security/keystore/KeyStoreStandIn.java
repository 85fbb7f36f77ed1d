// Stand-in for the device's Android Keystore (a device service, not rebuilt; Robolectric has no
// "AndroidKeyStore" provider): a JCA provider under that name giving KeyStore and the AES
// KeyGenerator, with each key kept in memory under its KeyGenParameterSpec alias. AES/GCM itself
// comes from the JDK. The start and the tests install it as the OS would; see README.
package android.security.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class KeyStoreStandIn extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public KeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Stand-in for Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreStandIn());
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int size = 256;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      // Only the alias and key size are read. Purposes, block modes, padding and authentication
      // rules are ignored, whereas Android Keystore refuses uses the spec does not allow.
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      if (spec.getKeySize() > 0) size = spec.getKeySize();
    }

    @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("Needs a KeyGenParameterSpec"); }

    @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("Needs a KeyGenParameterSpec"); }

    @Override protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator generator = KeyGenerator.getInstance("AES", "SunJCE");
        generator.init(size);
        // A plain SunJCE key: its getEncoded gives its bytes, and it lasts only while this JVM
        // runs. Android Keystore keys instead return null there and persist on the device.
        SecretKey key = generator.generateKey();
        KEYS.put(alias, key);
        return key;
      } catch (Exception exception) {
        throw new IllegalStateException(exception);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }

    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      return KEYS.containsKey(alias) ? new KeyStore.SecretKeyEntry(KEYS.get(alias)) : null;
    }

    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }

    @Override public int engineSize() { return KEYS.size(); }

    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }

    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

    @Override public Certificate engineGetCertificate(String alias) { return null; }

    @Override public Date engineGetCreationDate(String alias) { return null; }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }

    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
