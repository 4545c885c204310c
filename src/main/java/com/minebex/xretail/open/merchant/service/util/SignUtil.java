/*
 * Signs and verifies request parameters with SHA256withRSA. Both paths build the same canonical
 * string from URL and body parameters, then either sign it with a Base64 PKCS#8 private key or
 * check a Base64 signature against a Base64 X.509 public key. Every exception is swallowed: sign
 * returns SIGN_FAIL and verify returns false.
 */
package com.minebex.xretail.open.merchant.service.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

public class SignUtil {

    private static final String SIGN_FAIL = "";
    private static final String SIGN_ALGORITHMS = "SHA256WithRSA";
    private static final String RSA = "RSA";
    /**
     * Keys with this name are left out of the signed content, so a signature sent among the
     * parameters does not cover itself.
     */
    private static final String SIGN_FIELD = "bsign";

    /**
     * 计算签名
     * @param urlParams url参数
     * @param bodyParams body参数
     * @param privateKey 用户私钥
     * @return 签名结果
     */
    public static String sign(Map<String, String> urlParams, Map<String, Object> bodyParams, String privateKey) {
        try {
            return doSign(urlParams, bodyParams, privateKey);
        } catch (Exception e) {
            // A malformed or null key does not throw here, so callers must compare the result
            // against SIGN_FAIL to detect failure.
            return SIGN_FAIL;
        }
    }

    /**
     * 验证签名
     * @param urlParams url参数
     * @param bodyParams body参数
     * @param publicKey 公钥
     * @param sign 签名值
     * @return 验证结果
     */
    public static boolean verify(Map<String, String> urlParams, Map<String, Object> bodyParams, String publicKey, String sign) {
        try {
            return doVerifySign(urlParams, bodyParams, publicKey, sign);
        } catch (Exception e) {
            // An undecodable signature or bad public key is reported the same way as a mismatch.
            return false;
        }
    }

    /**
     * 对请求进行签名
     * @param urlParams url参数
     * @param bodyParams body参数
     * @param bsgwPrivateKey 用户私钥
     * @return 签名结果
     */
    private static String doSign(Map<String, String> urlParams, Map<String, Object> bodyParams, String bsgwPrivateKey) throws Exception {
        String signContent = buildSignContent(urlParams, bodyParams);

        Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
        // The key text is Base64 of PKCS#8 DER bytes, decoded before the key is generated.
        PrivateKey priKey = KeyFactory.getInstance(RSA).generatePrivate(new PKCS8EncodedKeySpec(base64Decode(bsgwPrivateKey.getBytes(StandardCharsets.UTF_8))));
        signature.initSign(priKey);
        signature.update(signContent.getBytes(StandardCharsets.UTF_8));

        byte[] signed = signature.sign();
        // The raw signature bytes are Base64-encoded and returned as text.
        return new String(base64Encode(signed), StandardCharsets.UTF_8);
    }

    /**
     * 构建待签名字符串
     * @param urlParams url参数
     * @param bodyParams body参数
     * @return 待签名字符串
     */
    private static String buildSignContent(Map<String, String> urlParams, Map<String, Object> bodyParams) {
        StringBuilder signContent = new StringBuilder();
        // URL parameters come first, then body parameters, each sorted by key, with keys and
        // values concatenated without separators. For example, URL {b=2, a=1} and body {c=x} give
        // "a1b2cx".
        if (urlParams != null && urlParams.size() > 0) {
            String[] keys = urlParams.keySet().toArray(new String[]{});
            Arrays.sort(keys);

            for (String key : keys) {
                if (!SIGN_FIELD.equals(key)) {
                    // A null URL value is appended as the text "null".
                    signContent.append(key).append(urlParams.get(key));
                }
            }
        }

        if (bodyParams != null && bodyParams.size() > 0) {
            String[] keys = bodyParams.keySet().toArray(new String[]{});
            Arrays.sort(keys);

            for (String key : keys) {
                // Only Number, String and Boolean body values are signed. Nested maps, lists and
                // null values are skipped, so changing them never changes the signature.
                boolean allowType = (bodyParams.get(key) instanceof Number) || bodyParams.get(key) instanceof String || bodyParams.get(key) instanceof  Boolean;
                if (!SIGN_FIELD.equals(key) && allowType) {
                    signContent.append(key).append(bodyParams.get(key));
                }
            }
        }

        return signContent.toString();
    }

    /**
     * 使用公钥验签
     * @param urlParams url参数
     * @param bodyParams body参数
     * @param bsgwPublicKey 用户公钥
     * @param sign 签名值
     * @return 验证结果
     * @throws Exception
     */
    private static boolean doVerifySign(Map<String, String> urlParams, Map<String, Object> bodyParams, String bsgwPublicKey, String sign) throws Exception {
        String signContent = buildSignContent(urlParams, bodyParams);

        // The public key text is Base64 of X.509 SubjectPublicKeyInfo bytes.
        PublicKey pubKey = KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(base64Decode(bsgwPublicKey.getBytes(StandardCharsets.UTF_8))));

        Signature signature = Signature.getInstance(SIGN_ALGORITHMS);
        signature.initVerify(pubKey);
        signature.update(signContent.getBytes(StandardCharsets.UTF_8));

        // Returns false on mismatch. Malformed signature bytes throw instead, and that exception
        // is caught by verify.
        return signature.verify(base64Decode(sign.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] base64Encode(byte[] src) {
        // Empty input is returned unchanged instead of going through the encoder.
        return src.length == 0 ? src : Base64.getEncoder().encode(src);
    }

    private static byte[] base64Decode(byte[] src) {
        return src.length == 0 ? src : Base64.getDecoder().decode(src);
    }
}
