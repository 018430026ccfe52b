/*
 * Encrypts and decrypts through one helper that builds a new cipher for every call, so nothing is
 * shared between calls. The key must be 16, 24 or 32 bytes, or init throws InvalidKeyException.
 * The IV must be the 16-byte AES block size, or init throws InvalidAlgorithmParameterException.
 */
package com.calverex.sdk.bluetooth;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CFB mode without padding: the output is as long as the input.
 */
public final class AESCFBUtils {
    private AESCFBUtils() {
    }

    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        return run(Cipher.ENCRYPT_MODE, data, key, iv);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        return run(Cipher.DECRYPT_MODE, data, key, iv);
    }

    private static byte[] run(int mode, byte[] data, byte[] key, byte[] iv) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException,
            BadPaddingException, IllegalBlockSizeException {
        // Fetched for each call because Cipher instances keep state and are not safe to share
        // across threads.
        Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        // doFinal processes the whole input in one step. Decrypting with the same key and IV
        // reverses encrypt.
        return cipher.doFinal(data);
    }
}
