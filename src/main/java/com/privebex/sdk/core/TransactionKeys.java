/*
 * Makes hex SHA-256 digests and does AES-GCM sealing of text, all built on one private sha256
 * helper. seal and unseal take any string key and hash it to a 32-byte AES key, so both sides must
 * pass the same key string. The sealed form is unwrapped Base64 of a fresh 12-byte IV followed by
 * the ciphertext and its 16-byte tag. Crypto failures in either method are rethrown as
 * IllegalStateException.
 */
package com.privebex.sdk.core;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Hashes and seals purchase tokens; the sealing key is SHA-256 of the installation id. */
public final class TransactionKeys {

    private static final int IV_BYTES = 12;

    private TransactionKeys() {}

    public static String sha256Hex(String text) {
        StringBuilder out = new StringBuilder();
        for (byte b : sha256(text)) {
            // Two lowercase hex digits per byte, so the result is always 64 characters; %02x keeps
            // leading zeros, so 0x0a becomes 0a.
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    /** Base64 of the random IV followed by the AES-GCM ciphertext. */
    public static String seal(String plain, String key) {
        try {
            byte[] iv = new byte[IV_BYTES];
            // A new random IV on each call means the same text sealed twice gives different
            // output; GCM must never reuse an IV under one key.
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv)
                    .doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // The IV goes first so unseal can read it back; a 10-byte plain text gives 12 + 10 +
            // 16 = 38 bytes before Base64.
            return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length)
                    .put(iv).put(sealed).array(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("seal failed", e);
        }
    }

    public static String unseal(String sealed, String key) {
        try {
            byte[] all = Base64.decode(sealed, Base64.NO_WRAP);
            byte[] iv = new byte[IV_BYTES];
            System.arraycopy(all, 0, iv, 0, IV_BYTES);
            byte[] plain = cipher(Cipher.DECRYPT_MODE, key, iv)
                    .doFinal(all, IV_BYTES, all.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("unseal failed", e);
        }
    }

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the GCM tag length in bits, which matches the 16 tag bytes in the sealed form.
        cipher.init(mode, new SecretKeySpec(sha256(key), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
