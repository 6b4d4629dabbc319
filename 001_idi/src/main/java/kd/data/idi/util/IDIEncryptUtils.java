package kd.data.idi.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

/**
 * Digest and encryption helpers for external API calls: MD5 signatures and SM4 encryption of
 * attachment content.
 */
public class IDIEncryptUtils {

    /**
     * The provider instance is handed straight to Cipher.getInstance, so it need not be registered
     * with Security.
     */
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();

    private IDIEncryptUtils() {
        // do nothing
    }

    /**
     * MD5 of the UTF-8 bytes of the text, as 32 lowercase hex characters; null for null.
     */
    public static String getMD5(String str) {
        if (str == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // HexFormat.of() writes lowercase hex. The 16 MD5 bytes become 32 characters.
            return HexFormat.of().formatHex(md.digest(str.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    /**
     * SM4/ECB/PKCS5Padding encryption of the UTF-8 bytes of the text, returned as Base64. The key
     * is 32 hex characters (16 bytes) or 16 characters taken as they are.
     */
    public static String getSM4(String plainText, String key) {
        if (plainText == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("SM4/ECB/PKCS5Padding", BC);
            // ECB takes no IV, so init needs only the key.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sm4Key(key), "SM4"));
            // PKCS5 padding fills out 16-byte blocks: 5 bytes become 16 and 16 bytes become 32.
            // The Base64 of 16 bytes is 24 characters.
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (GeneralSecurityException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }
    }

    private static byte[] sm4Key(String key) {
        // Only a 32-character string of hex digits is parsed as hex. A 32-character string with
        // any other character falls through and fails the 16-byte check.
        if (key != null && key.length() == 32 && key.matches("[0-9a-fA-F]+")) {
            return HexFormat.of().parseHex(key);
        }
        // A null key gives no bytes and throws. A 16-character key with non-ASCII characters is
        // longer than 16 UTF-8 bytes and also throws.
        byte[] bytes = key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8);
        if (bytes.length != 16) {
            throw new KDBizException("SM4 key must be 32 hex characters or 16 bytes");
        }
        return bytes;
    }
}
