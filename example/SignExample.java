/*
 * Generates a fresh 2048-bit RSA key pair and passes its Base64 encodings to SignUtil as string
 * keys. It then signs sample URL and body parameters and prints the signature and its verification
 * result. Finally it changes one body value and verifies again against the old signature.
 */
import com.minebex.xretail.open.merchant.service.util.SignUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * 签名与验签示例
 */
public class SignExample {

    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        // For RSA keys these encodings are PKCS#8 (private) and X.509 (public) DER bytes.
        String privateKey = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
        String publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());

        Map<String, String> urlParams = new HashMap<>();
        urlParams.put("appId", "demo");
        urlParams.put("timestamp", "1700000000");
        Map<String, Object> bodyParams = new HashMap<>();
        bodyParams.put("orderNo", "A001");
        bodyParams.put("amount", 100);

        String sign = SignUtil.sign(urlParams, bodyParams, privateKey);
        System.out.println("sign: " + sign);
        System.out.println("verify: " + SignUtil.verify(urlParams, bodyParams, publicKey, sign));

        // The signature is left as it was, so this verification is expected to print false.
        bodyParams.put("amount", 200);
        System.out.println("verify changed: " + SignUtil.verify(urlParams, bodyParams, publicKey, sign));
    }
}
