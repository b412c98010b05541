/*
 * Stand-in for the ECDH Curve25519 library that both services call, which no registry here serves:
 * the three static calls they make, handed on to Bouncy Castle's X25519 (RFC 7748).
 */
package de.frank_durr.ecdh_curve25519;

import java.security.SecureRandom;

import org.bouncycastle.math.ec.rfc7748.X25519;

public final class ECDHCurve25519 {

    private ECDHCurve25519() {
    }

    public static byte[] generate_secret_key(SecureRandom random) {
        byte[] secretKey = new byte[X25519.SCALAR_SIZE];
        X25519.generatePrivateKey(random, secretKey);
        return secretKey;
    }

    public static byte[] generate_public_key(byte[] secretKey) {
        byte[] publicKey = new byte[X25519.POINT_SIZE];
        X25519.generatePublicKey(secretKey, 0, publicKey, 0);
        return publicKey;
    }

    public static byte[] generate_shared_secret(byte[] secretKey, byte[] publicKey) {
        byte[] sharedSecret = new byte[X25519.POINT_SIZE];
        X25519.calculateAgreement(secretKey, 0, publicKey, 0, sharedSecret, 0);
        return sharedSecret;
    }
}
