/*
 * Turns hex text into the bytes AES/CBC decryption yields, with the key and IV read once from
 * string resources when the object is built. decrypt parses each pair of hex digits into a byte,
 * decrypts without padding and strips trailing zero bytes. The caller gets raw bytes and must turn
 * them into text itself.
 */
package com.fenremex.king.policy;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the values the server sends: hex text of AES/CBC cipher blocks, padded with zero bytes.
 */
public class MCrypt {
    /**
     * Both are the UTF-8 bytes of resource strings, so Cipher.init throws unless the key is 16, 24
     * or 32 bytes and the IV is 16.
     */
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public MCrypt(Context context) {
        key = new SecretKeySpec(context.getString(R.string.mcrypt_key).getBytes(StandardCharsets.UTF_8), "AES");
        iv = new IvParameterSpec(context.getString(R.string.mcrypt_iv).getBytes(StandardCharsets.UTF_8));
    }

    /** Throws when the text is not hex of whole cipher blocks. */
    public byte[] decrypt(String code) throws Exception {
        // Only empty or odd-length text is caught here; any other bad text fails further down, in
        // parseInt or in doFinal.
        if (code.isEmpty() || code.length() % 2 != 0) {
            throw new IllegalArgumentException("Not a cipher: " + code);
        }
        byte[] encrypted = new byte[code.length() / 2];
        for (int i = 0; i < encrypted.length; i++) {
            // Two hex digits make one byte: "ff" parses to 255, and the cast makes it -1.
            encrypted[i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        // With NoPadding, an input that is not a multiple of 16 bytes makes doFinal throw; for
        // example "0a1b2c" is only 3 bytes.
        byte[] plain = cipher.doFinal(encrypted);
        int end = plain.length;
        // Plain text that itself ends in zero bytes loses them as well, and an all-zero block
        // gives an empty array.
        while (end > 0 && plain[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(plain, end);
    }
}
