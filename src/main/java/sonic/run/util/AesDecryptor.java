/*
 * Decrypts a Base64 text with AES in CBC mode and PKCS5 padding and returns the result as a UTF-8
 * string. decryptBase64 decodes the input, turns the key text into a 16-byte array with padKey,
 * and passes that array to decrypt as both key and IV. decrypt then runs the cipher in a single
 * doFinal call.
 */
package sonic.run.util;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesDecryptor {
    private final String charset = "UTF-8";
    private final String transformation = "AES/CBC/PKCS5Padding";
    private final String algorithm = "AES";

    /**
     * A new Cipher is created on each call, so calls share no cipher state. A wrong key or damaged
     * data shows up as an exception from init or doFinal, not as a wrong result.
     */
    private byte[] decrypt(byte[] byteStr, byte[] key, byte[] iv) throws
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException {

        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));
        return cipher.doFinal(byteStr);
    }

    /**
     * Always returns 16 bytes, which selects AES-128. The UTF-8 bytes of key are copied in, cut
     * off after 16 bytes, and shorter keys are padded with zeros: "abc" gives 3 bytes followed by
     * 13 zero bytes.
     */
    private byte[] padKey(String key) throws UnsupportedEncodingException {
        byte[] keyBytes = new byte[16];
        byte[] keyTxtBytes = key.getBytes(charset);
        System.arraycopy(keyTxtBytes, 0, keyBytes, 0, Math.min(keyTxtBytes.length, keyBytes.length));

        return keyBytes;
    }

    public String decryptBase64(String encryptedText, String keyStr) throws KeyException,
            GeneralSecurityException,
            NoSuchPaddingException,
            InvalidAlgorithmParameterException,
            IllegalBlockSizeException,
            BadPaddingException,
            IOException {

        byte[] byteStr = Base64.decode(encryptedText, Base64.NO_WRAP);
        byte[] keyBytes = padKey(keyStr);
        // The padded key array is also used as the IV. Its 16 bytes match the AES block size that
        // CBC requires for the IV.
        byte[] decryptedBytes = this.decrypt(byteStr, keyBytes, keyBytes);
        return new String(decryptedBytes, charset);
    }
}
