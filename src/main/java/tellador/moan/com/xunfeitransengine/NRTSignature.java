/*
 * Builds the query string of a request and signs it, so the signature and the sent query follow
 * the same map iteration order; a caller that needs a fixed order must pass a map that keeps one.
 */
package tellador.moan.com.xunfeitransengine;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件转写请求的参数格式化与签名: the query is "key=URLEncode(value)" joined by "&" in the map's
 * order, and the signature is Base64(HMAC-SHA1(accessKeySecret, that query)).
 */
public class NRTSignature {

    private static final String CHARSET_UTF8 = "UTF-8";
    private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

    /**
     * 参数按 map 的顺序拼成 form urlencoded 字符串; null 值的参数不参与拼接
     */
    public static String formUrlEncodedValueParameters(Map<String, Object> parameters) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            // Null values are skipped with their key, so they neither appear in the query nor
            // affect the signature.
            if (entry.getValue() == null) {
                continue;
            }
            // The separator goes before every written entry but the first, so skipped nulls leave
            // no stray ampersand.
            if (sb.length() > 0) {
                sb.append("&");
            }
            // Only values are encoded and keys go in as they are; URLEncoder turns a space into +,
            // so a value of "x y" under key a gives a=x+y.
            sb.append(entry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(entry.getValue()), CHARSET_UTF8));
        }
        return sb.toString();
    }

    /**
     * 生成签名: HMAC-SHA1 over formUrlEncodedValueParameters(parameters), Base64 编码
     */
    public static String gernerateSignature(Map<String, Object> parameters, String accessKeySecret) throws Exception {
        String baseString = formUrlEncodedValueParameters(parameters);
        Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
        // The UTF-8 bytes of the secret are the HMAC key.
        mac.init(new SecretKeySpec(accessKeySecret.getBytes(CHARSET_UTF8), HMAC_SHA1_ALGORITHM));
        byte[] sign = mac.doFinal(baseString.getBytes(CHARSET_UTF8));
        // NO_WRAP keeps the Base64 output on one line with no trailing newline.
        return Base64.encodeToString(sign, Base64.NO_WRAP);
    }
}
