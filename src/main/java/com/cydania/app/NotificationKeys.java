/*
 * Manages one RSA key pair in the Android keystore for notification payloads. publicKey creates
 * the pair on first use and exports the public half, while the private half stays in the keystore
 * and is used only to decrypt. decrypt reverses RSA-OAEP over Base64 text and turns any failure
 * into null.
 */
package com.cydania.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;

import javax.crypto.Cipher;

final class NotificationKeys {
    private static final String ALIAS = "cydania-notification-key";
    /**
     * SHA-1 OAEP must stay among the digests allowed at key generation, or the keystore rejects
     * decryption.
     */
    private static final String TRANSFORM = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    private NotificationKeys() {}

    static String publicKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // A keystore must be loaded before use; null means no password or stream.
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build());
            generator.generateKeyPair();
        }
        java.security.cert.Certificate certificate = store.getCertificate(ALIAS);
        // The encoded public key is in X.509 SubjectPublicKeyInfo form, as Base64 without line
        // breaks.
        return Base64.encodeToString(certificate.getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    static String decrypt(String encoded) {
        if (encoded == null || encoded.isEmpty()) return null;
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            // Before publicKey has ever run, no key exists, getKey returns null and the overload
            // below returns null.
            PrivateKey key = (PrivateKey) store.getKey(ALIAS, null);
            return decrypt(key, encoded);
        } catch (Exception ignored) {
            return null;
        }
    }

    static String decrypt(PrivateKey key, String encoded) {
        if (key == null || encoded == null) return null;
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // DEFAULT decoding also accepts wrapped Base64 input.
            byte[] input = Base64.decode(encoded, Base64.DEFAULT);
            return new String(cipher.doFinal(input), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return null;
        }
    }
}
