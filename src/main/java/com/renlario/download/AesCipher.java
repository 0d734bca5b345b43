/*
 * Encrypts strings with AES in CBC mode with PKCS5 padding under a fixed key and IV, and converts
 * between byte arrays and lowercase hex text. encrypt returns raw cipher bytes while decrypt
 * expects hex, so a round trip is decrypt(toHex(encrypt(s))). Both methods share one Cipher object
 * that is re-initialised on every call.
 */
package com.renlario.download;

import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    /**
     * The IV and key bytes come from String.getBytes(), which uses the platform default charset.
     */
    private IvParameterSpec iv = new IvParameterSpec("IV_PLACEHOLDER16".getBytes());
    private SecretKeySpec key = new SecretKeySpec("AES_KEY_PLACEHLD".getBytes(), "AES");
    private Cipher cipher;

    public AesCipher() {
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return null;

        StringBuffer result = new StringBuffer(ResourceHelper.emptyString());

        for (int i = 0; i < buf.length; i++) {
            // Masking maps each byte to 0..255 so negative bytes still print as two digits: -1
            // becomes 255, "ff", and 10 is padded to "0a".
            int intVal = buf[i] & 0xFF;
            if (intVal < 0x10)
                result.append("0");
            result.append(Integer.toHexString(intVal));
        }
        return result.toString();
    }

    public static byte[] fromHex(String hex) {
        if (hex == null)
            return null;

        if (hex.length() < 2)
            return null;

        // An odd-length string silently drops its last character, so "0aff" yields {10, -1}, and
        // any non-hex pair throws NumberFormatException.
        int len = hex.length() / 2;
        byte[] buf = new byte[len];
        for (int i = 0; i < len; i++) {
            buf[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return buf;
    }

    public byte[] encrypt(String text) throws Exception {
        if (text == null || text.length() == 0)
            throw new Exception();
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(text.getBytes("UTF-8"));
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    public byte[] decrypt(String code) throws Exception {
        if (code == null || code.length() == 0)
            throw new Exception();
        try {
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return cipher.doFinal(fromHex(code));
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }
}
