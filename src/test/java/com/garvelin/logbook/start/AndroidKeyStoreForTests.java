/*
 * Test run listener that, when the run starts, registers a JCA provider named AndroidKeyStore with
 * a KeyStore and an AES KeyGenerator. The generator reads the alias and key size from its
 * parameter spec by reflection, fills the key with random bytes and records it under its alias in
 * one static map. The store answers key lookups from that same map, so a key generated through the
 * provider is later found by alias. engineStore and engineLoad do nothing, so keys last only as
 * long as the JVM.
 */
package com.garvelin.logbook.start;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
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

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * The host's part: Robolectric has no AndroidKeyStore, which the app's encrypted preferences
 * (androidx.security.crypto) open at start. This run listener registers a software key store under
 * that name before the tests run: AES keys generated for an alias are kept in memory.
 */
public class AndroidKeyStoreForTests extends RunListener {
    /**
     * Shared by every Generator and Store instance, because the provider creates them from class
     * names and they hold no reference to each other.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    @Override public void testRunStarted(Description description) { install(); }

    public static synchronized void install() {
        // A second call, or a provider of that name already present, leaves the provider list
        // unchanged.
        if (Security.getProvider("AndroidKeyStore") != null) return;
        // Anonymous subclass, since the Provider constructor is protected.
        Provider provider = new Provider("AndroidKeyStore", "1.0", "software key store for tests") {};
        // JCA instantiates these classes by name through public no-arg constructors, which is why
        // both nested classes are public static.
        provider.put("KeyStore.AndroidKeyStore", Store.class.getName());
        provider.put("KeyGenerator.AES", Generator.class.getName());
        Security.addProvider(provider);
    }

    public static class Generator extends KeyGeneratorSpi {
        private String alias;
        private int size = 256;

        @Override protected void engineInit(SecureRandom random) {}
        @Override protected void engineInit(int keysize, SecureRandom random) { size = keysize; }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            try {
                // Any spec type with public getKeystoreAlias and getKeySize methods works; one
                // without them fails with IllegalArgumentException.
                alias = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                size = (Integer) params.getClass().getMethod("getKeySize").invoke(params);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            // A zero or negative size falls back to 256 bits, giving a 32-byte key.
            if (size <= 0) size = 256;
        }
        @Override protected SecretKey engineGenerateKey() {
            // The byte count is size / 8: 256 gives 32 bytes, 128 gives 16.
            byte[] bytes = new byte[size / 8];
            new SecureRandom().nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // When no spec has set an alias, the key is only returned, not stored.
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }

    public static class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        /**
         * Only SecretKey entries fit the map; any other Key type fails the cast with
         * ClassCastException.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
        @Override public void engineLoad(InputStream stream, char[] password) {}
    }
}
