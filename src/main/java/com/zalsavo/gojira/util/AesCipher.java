/*
 * Encrypts text by deriving an AES key from a password and encrypting the string's default-charset
 * bytes with the provider's default AES mode and padding. Each result byte is written as two
 * uppercase hex digits, and decrypt parses the hex back and reverses the process. The key is
 * derived again on every call, so encrypt and decrypt need the same password and the same
 * deterministic flag to round-trip.
 */
package com.zalsavo.gojira.util;

import com.zalsavo.gojira.profile.ProfileManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypts and decrypts text with AES. The cipher text is hex encoded.
 * <p/>
 * The key is derived from a password, either through a SHA1PRNG seeded with the password
 * (deterministic) or through PBKDF2. Text encrypted with one derivation cannot be decrypted
 * with the other.
 */
public final class AesCipher {
    private static final Logger logger = LoggerFactory.getLogger(ProfileManager.class);
    /**
     * Counted in bits, giving a 16-byte key on both the KeyGenerator path and the PBKDF2 path.
     */
    private static int keySize = 128;
    private static String algorithm = "AES";

    private static String prngAlgorithm = "SHA1PRNG";

    private boolean deterministic = false;


    /**
     * @param deterministic true to derive the key from a SHA1PRNG seeded with the password, false to use PBKDF2
     */
    public AesCipher(boolean deterministic) {
        this.deterministic = deterministic;
    }


    public final String encrypt(final String key, final String plainText) throws Exception {
        Cipher cipher = createCipher(key, Cipher.ENCRYPT_MODE);
        // Encoding here and new String in decrypt both use the platform default charset, so a
        // round trip relies on that charset being the same at both ends.
        final byte[] encoded = cipher.doFinal(plainText.getBytes());
        if (null == encoded) {
            return "";
        }

        StringBuffer buf = new StringBuffer(encoded.length * 2);
        for (int i = 0; i < encoded.length; i++) {
            byte value = encoded[i];
            // The & 15 masks off sign extension: for byte -1 (0xFF), value >> 4 is -1, and -1 & 15
            // is 15, giving "FF"; byte 0x3A gives "3A".
            buf.append("0123456789ABCDEF".charAt((value >> 4) & 15)).append("0123456789ABCDEF".charAt(value & 15));
        }
        return buf.toString();
    }


    private Cipher createCipher(String key, int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // If deriveKey failed and returned null, SecretKeySpec throws IllegalArgumentException, so
        // the failure surfaces from encrypt or decrypt.
        SecretKeySpec sks = new SecretKeySpec(deriveKey(key), algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(mode, sks);
        return cipher;
    }


    public final String decrypt(final String key, final String cipherText) throws Exception {
        Cipher cipher = createCipher(key, Cipher.DECRYPT_MODE);

        // Two hex digits make one byte, so "0A1F" gives {0x0A, 0x1F}; an odd final character is
        // ignored.
        final byte[] cipherBytes = new byte[cipherText.length() / 2];
        for (int idx = 0; idx < cipherBytes.length; idx++) {
            int beginIndex = idx * 2;
            int endIndex = beginIndex + 2;
            String num = cipherText.substring(beginIndex, endIndex);
            // Integer.valueOf("FF", 16) is 255, and byteValue narrows it to -1, restoring the
            // original byte; a non-hex pair throws NumberFormatException.
            cipherBytes[idx] = (Integer.valueOf(num, 16)).byteValue();
        }

        final byte[] decoded = cipher.doFinal(cipherBytes);
        return new String(decoded);
    }

    private byte[] deriveKey(String password) {
        try {
            SecretKeySpec secretKeySpec;
            final byte[] keyBytes;

            if(deterministic) {
                // Key generator driven by a SecureRandom seeded with the password
                SecureRandom secureRandom;

                secureRandom = SecureRandom.getInstance(prngAlgorithm);
                // The seed is set before any bytes are drawn, so the key follows from the password
                // and the provider's SHA1PRNG behaviour.
                secureRandom.setSeed(password.getBytes());

                KeyGenerator generator = KeyGenerator.getInstance(algorithm);
                generator.init(keySize, secureRandom);
                keyBytes = generator.generateKey().getEncoded();

            } else {
                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

                // All-zero salt, single iteration
                byte[] salt;
                salt = new byte[8];

                // PBEKeySpec takes its length in bits, so 128 yields 16 key bytes.
                SecretKey key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 1, keySize));
                secretKeySpec = new SecretKeySpec(key.getEncoded(), "AES");
                keyBytes = secretKeySpec.getEncoded();
            }

            return keyBytes;
        } catch (Exception e) {
            logger.error("processing failed", e);
            return null;
        }
    }
}
