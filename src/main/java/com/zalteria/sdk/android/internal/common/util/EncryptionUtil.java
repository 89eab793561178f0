package com.zalteria.sdk.android.internal.common.util;

import com.zalteria.sdk.android.ZalteriaSDK;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts files with AES-256/CBC/PKCS5 padding. The key is the SHA-256 of the key text (UTF-8),
 * so any text, even "", is a usable key. An encrypted file is a random 16-byte IV followed by the
 * cipher text.
 */
public class EncryptionUtil {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static void encrypt(File in, File out, String key) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, key, iv);
        createParent(out);
        try (InputStream src = new FileInputStream(in);
             OutputStream dst = new FileOutputStream(out)) {
            dst.write(iv);
            try (OutputStream cipherOut = new CipherOutputStream(dst, cipher)) {
                copy(src, cipherOut);
            }
        } catch (IOException e) {
            out.delete();
            throw e;
        }
    }

    /**
     * Reverses encrypt(). A wrong key or a damaged file throws IOException and leaves no output
     * file behind.
     */
    public static void decrypt(File in, File out, String key) throws IOException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException {
        createParent(out);
        try (InputStream src = new FileInputStream(in)) {
            byte[] iv = new byte[IV_LENGTH];
            int read = 0;
            while (read < IV_LENGTH) {
                int n = src.read(iv, read, IV_LENGTH - read);
                if (n < 0) {
                    throw new IOException("Encrypted file is too short: " + in);
                }
                read += n;
            }
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, key, iv);
            try (InputStream plain = new CipherInputStream(src, cipher);
                 OutputStream dst = new FileOutputStream(out)) {
                copy(plain, dst);
            }
        } catch (IOException e) {
            out.delete();
            throw e;
        }
    }

    /**
     * Removes the cache folder that holds the decrypted copies of encrypted files. It is made
     * again when next needed. Does nothing before the SDK has a context.
     */
    public static void deleteAttachmentTempEncFolder() {
        if (ZalteriaSDK.getContext() == null) {
            return;
        }
        FileUtils.deleteRecursive(new File(ZKFileStorage.getEncTempStorageFolder()), true);
    }

    private static Cipher createCipher(int mode, String key, byte[] iv) throws NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(hash, "AES"), new IvParameterSpec(iv));
        return cipher;
    }

    private static void createParent(File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
