/*
 * Wraps AES around a fixed key and supplies random helpers. Each encrypt or decrypt call builds a
 * fresh Cipher from the stored key, using the provider's default mode and padding for the plain
 * "AES" name. Calls therefore share no cipher state, and output only decrypts with the same key.
 */
package com.prinoria.abslock;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private byte[] key;

    public AesCipher(byte[] key) {
        this.key = key;
    }

    /**
     * Each character is picked independently and uniformly from chars. An empty chars makes
     * nextInt(0) throw IllegalArgumentException.
     */
    public static String randomString(final String chars, final int length){
        SecureRandom random = new SecureRandom();
        final char[] array = chars.toCharArray();
        String str = "";
        for(int i = 0; i < length; i++)
            str += array[random.nextInt(array.length)];
        return str;
    }

    public static byte[] randomBytes(final int length){
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public static byte[] xor(byte[] a, byte[] b){
        byte[] c = new byte[a.length];
        // b must be at least as long as a: only a.length bytes are combined, and a shorter b
        // throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < a.length; i++)
            c[i] = (byte)(a[i] ^ b[i]);
        return c;
    }

    public byte[] encrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        // AES needs a 16, 24 or 32 byte key or init throws InvalidKeyException; the 32-byte
        // SHA-256 digest callers pass fits.
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

        return cipher.doFinal(data);
    }

    public byte[] decrypt(byte[] data) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
        Key skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);

        return cipher.doFinal(data);
    }
}
