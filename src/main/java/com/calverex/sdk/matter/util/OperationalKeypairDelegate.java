/*
 * Supplies the chip controller's operational key: an EC P-256 pair created lazily or when the
 * stack asks. It provides the public key in X.509 encoding, ECDSA-SHA256 signatures, and a PKCS#10
 * request built by hand from two small DER helpers. The request embeds the current public key and
 * is signed with the matching private key through the same accessor.
 */
package com.calverex.sdk.matter.util;

import chip.devicecontroller.KeypairDelegate;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;

/**
 * The controller's operational key (EC P-256), made once per process; its CSR is a PKCS#10 request
 * (subject CN=matter-controller) signed with ECDSA-SHA256.
 */
public enum OperationalKeypairDelegate implements KeypairDelegate {
    INSTANCE;

    /**
     * Guarded by the enum's monitor; null until the first generate or use.
     */
    private KeyPair keyPair;

    @Override
    public synchronized void generatePrivateKey() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            // Each call replaces the pair, so public keys and signatures handed out earlier no
            // longer match.
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException("EC key", e);
        }
    }

    private synchronized KeyPair keys() {
        if (keyPair == null) {
            // Because creation is lazy, signing or exporting works even if the stack never called
            // generatePrivateKey.
            generatePrivateKey();
        }
        return keyPair;
    }

    @Override
    public byte[] getPublicKey() {
        // getEncoded gives the DER SubjectPublicKeyInfo, which the request embeds as is.
        return keys().getPublic().getEncoded();
    }

    @Override
    public byte[] ecdsaSignMessage(byte[] message) {
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initSign(keys().getPrivate());
            signature.update(message);
            // The JCA result is the DER sequence of r and s.
            return signature.sign();
        } catch (Exception e) {
            throw new IllegalStateException("sign", e);
        }
    }

    @Override
    public byte[] createCertificateSigningRequest() {
        // The subject is a single common-name attribute, and this string is its UTF8String body.
        byte[] cn = der(0x0C, "matter-controller".getBytes());
        byte[] name = der(0x30, der(0x31, der(0x30, concat(der(0x06, new byte[]{0x55, 0x04, 0x03}), cn))));
        // The signed part is made of version INTEGER 0, the subject, the public key and an empty
        // [0] attribute set.
        byte[] info = der(0x30, concat(der(0x02, new byte[]{0}), name, getPublicKey(), der(0xA0, new byte[0])));
        byte[] algorithm = der(0x30, der(0x06, new byte[]{0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x04, 0x03, 0x02}));
        // The BIT STRING content starts with a zero byte that counts the unused bits.
        byte[] signature = der(0x03, concat(new byte[]{0}, ecdsaSignMessage(info)));
        return der(0x30, concat(info, algorithm, signature));
    }

    private static byte[] der(int tag, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Uses the short form for lengths up to 127. For example, a 200-byte body gets 0x81 0xC8
        // and a 300-byte body gets 0x82 0x01 0x2C; write keeps the low 8 bits of each value.
        if (body.length < 0x80) {
            out.write(body.length);
        } else if (body.length < 0x100) {
            out.write(0x81);
            out.write(body.length);
        } else {
            out.write(0x82);
            out.write(body.length >> 8);
            out.write(body.length);
        }
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
