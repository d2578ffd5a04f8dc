/*
 * Encrypts a string with triple DES in CBC mode with PKCS5 padding under a fixed key and IV and
 * returns Base64 text. Because key and IV never change, equal inputs give equal outputs, which
 * AuthManager relies on to compare app keys with stored entries.
 */
package app.recorder;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesEncryptor {

  /**
   * 3DES(DESede) 加密，结果为 Base64 字符串
   *
   * @param data 要加密的数据
   */
  public static String encrypt(String data) {
    // Any failure, including null data or key bytes shorter than the 24 DESedeKeySpec needs, is
    // printed and turned into a null result.
    try {
      // 指定 DESede 算法
      String algorithm = "desede";
      // 密钥
      String key = "DESEDE_KEY_PLACEHOLDER_24BYTES";
      // 定义偏移量
      String iv = "87654321";
      DESedeKeySpec desKeySpec = new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8));
      SecretKeyFactory factory = SecretKeyFactory.getInstance(algorithm);
      SecretKey secretKey = factory.generateSecret(desKeySpec);
      Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
      // 最终获取加密后的密文
      byte[] encryByte = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));

      return Base64.encodeToString(encryByte, Base64.DEFAULT);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
}
