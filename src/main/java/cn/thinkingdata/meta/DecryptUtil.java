package cn.thinkingdata.meta;

import cn.thinkingdata.installReferrer.utils.LogUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts Meta's install referrer campaign data, encrypted with AES-256-GCM.
 */
public class DecryptUtil {

  /**
   * Returns the plain text of data (hex of cipher text and tag) under the hex key and nonce, or null
   * on any failure.
   */
  public static String decrypt(String data, String nonce, String key) {
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The tag is 128 bits. A 64-char hex key gives 32 bytes (AES-256), and the 24-char test
      // nonce gives 12 bytes.
      cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hexToBytes(key), "AES"),
          new GCMParameterSpec(128, hexToBytes(nonce)));
      // doFinal checks the tag, so a wrong key or altered data throws and the catch below returns
      // null.
      return new String(cipher.doFinal(hexToBytes(data)), StandardCharsets.UTF_8);
    } catch (Exception e) {
      LogUtils.e(MetaPlatform.TAG, "Meta Install Referrer decrypt error " + e.getMessage());
      return null;
    }
  }

  private static byte[] hexToBytes(String hex) {
    // Odd-length input drops its last char. A non-hex pair throws NumberFormatException, which
    // decrypt catches.
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }
}
