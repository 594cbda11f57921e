/*
 * Encrypts and decrypts strings with AES in CBC mode, placing a one-block IV in front of the
 * cipher text and Base64-encoding the whole. encrypt derives its key from the device's current
 * local date plus a fixed suffix, so text made one day only decrypts with that day's key. decrypt
 * instead takes a Base64 key and expects the same IV-first layout.
 */
package com.talrivel.addthingsservice.http;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {
    public static String encrypt(String message) {
        // Key is the current date followed by a fixed suffix, cut to 16 bytes
        String key = new SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        key += "<AES_KEY_SUFFIX>";
        // The date gives 8 characters, so the suffix must add at least 8 more or substring throws
        // StringIndexOutOfBoundsException. Sixteen single-byte characters give a 16-byte AES-128
        // key.
        byte[] keyBytes = key.substring(0, 16).getBytes(Charset.forName("UTF-8"));
        byte[] messageBytes = message.getBytes(Charset.forName("UTF-8"));
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            int blockSize = cipher.getBlockSize();
            Key keySpec = new SecretKeySpec(keyBytes, "AES");
            // A new random IV each message, sent as the first block before the cipher text (as decrypt reads it)
            byte[] iv = new byte[blockSize];
            new SecureRandom().nextBytes(iv);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] cipherText = cipher.doFinal(messageBytes);
            // copyOf puts the IV at the front and zero-pads the array to full length, and
            // arraycopy then fills the rest. Example: a 5-byte message pads to one 16-byte block,
            // so the array is 32 bytes and the Base64 text is 44 characters before any line break.
            byte[] ivAndCipherText = Arrays.copyOf(iv, blockSize + cipherText.length);
            System.arraycopy(cipherText, 0, ivAndCipherText, blockSize, cipherText.length);
            return Base64.encodeToString(ivAndCipherText, Base64.DEFAULT);
        } catch (InvalidKeyException e) {
            // InvalidKeyException is rethrown without its cause. Every other crypto failure
            // becomes an unchecked IllegalStateException, so callers face no checked exceptions.
            throw new IllegalArgumentException("key argument does not contain a valid AES key");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unexpected exception during encryption", e);
        }
    }

    public static String decrypt(String block, String key)
    {
        byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
        byte[] encrypted = Base64.decode(block, Base64.DEFAULT);
        try
        {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int blockSize = cipher.getBlockSize();
            Key keySpec = new SecretKeySpec(keyBytes, "AES");
            // The first block of the input is the IV, the rest is the cipher text
            byte[] iv = new byte[blockSize];
            // The decoded input must hold at least one full block, or this copy throws
            // ArrayIndexOutOfBoundsException before any decryption starts.
            System.arraycopy(encrypted, 0, iv, 0, iv.length);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            byte[] cipherText = new byte[encrypted.length - blockSize];
            System.arraycopy(encrypted, blockSize, cipherText, 0, cipherText.length);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            byte[] decrypted = cipher.doFinal(cipherText);
            return new String(decrypted, Charset.forName("UTF-8"));
        }
        catch (InvalidKeyException e)
        {
            throw new IllegalArgumentException("key argument does not contain a valid AES key");
        }
        catch (BadPaddingException ex)
        {
            // A wrong key or corrupted text usually fails the padding check, so callers get null
            // rather than an exception and must test for it.
            return null;
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Unexpected exception during decryption", e);
        }
    }

}
