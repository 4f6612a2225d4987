package sync;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;

import crypto.KeyBundle;

/**
 * A fresh P-256 key pair for one transfer and the batch key wrapped with it for the computer, as
 * PhotoSyncUtils.uploadBatch describes: ephemeralKey is the 65-byte public point, wrappedKey the
 * 12-byte nonce followed by the sealed batch key.
 */
public final class EphemeralKeyPair {
    public final byte[] ephemeralKey;
    public final byte[] wrappedKey;

    public EphemeralKeyPair(KeyBundle keys, byte[] batchKey) throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        KeyPair pair = generator.generateKeyPair();
        ephemeralKey = KeyBundle.encodePoint(pair.getPublic());
        byte[] secret = KeyBundle.ecdh(pair.getPrivate(), KeyBundle.decodePoint(keys.computerKey));
        byte[] wrapKey = KeyBundle.hkdf(secret, keys.shared, "dragy-wrap-v1", ephemeralKey, keys.myPublicKey);
        wrappedKey = KeyBundle.sealWithRandomNonce(wrapKey, batchKey, keys.deviceId.getBytes(StandardCharsets.UTF_8));
    }
}
