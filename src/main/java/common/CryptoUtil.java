/*
 * Encrypts bytes with AES-128-CBC, keyed by the first 16 bytes of the SHA-256 of
 * Constants.appSecret. The result is a fresh random IV followed by the ciphertext, or an empty
 * array on any failure.
 */
package common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypts reflow files with the app's secret (Constants.appSecret): AES-CBC, the random IV first. */
public class CryptoUtil {
    public static byte[] encrypt(byte[] data) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(Constants.appSecret.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            // PKCS5 padding rounds the data up to whole 16-byte blocks; e.g. 20 bytes pad to 32,
            // so the output is 16 + 32 = 48 bytes.
            byte[] out = Arrays.copyOf(iv, 16 + encrypted.length);
            System.arraycopy(encrypted, 0, out, 16, encrypted.length);
            return out;
        } catch (Exception e) {
            return EmptyArrays.BYTES;
        }
    }
}
