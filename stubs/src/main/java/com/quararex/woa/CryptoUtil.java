// Stand-in for the carrier SDK class CryptoUtil: AES/CBC encryption with a key derived from a string.
package com.quararex.woa;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final SecretKeySpec key;

    private CryptoUtil(SecretKeySpec key) {
        this.key = key;
    }

    public static CryptoUtil withKey(String secret) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(UTF8));
            return new CryptoUtil(new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns Base64(iv + ciphertext); base64Flags are android.util.Base64 flags, never wrapped. */
    public String encrypt(String plain, int base64Flags) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(UTF8));
            byte[] out = Arrays.copyOf(iv, iv.length + body.length);
            System.arraycopy(body, 0, out, iv.length, body.length);
            return Base64.encodeToString(out, base64Flags | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
