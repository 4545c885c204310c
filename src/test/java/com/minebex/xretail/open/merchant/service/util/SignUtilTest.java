/*
 * Tests SignUtil's sign and verify against one RSA key pair, which is made once and shared through
 * static fields. Each call to the helpers builds fresh maps, so a test can alter one copy without
 * touching another.
 */
package com.minebex.xretail.open.merchant.service.util;

import org.junit.BeforeClass;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignUtilTest {

    private static KeyPair keyPair;
    private static String privateKey;
    private static String publicKey;

    /**
     * Runs once before all tests. keyPair is kept so that a test can check the signature directly
     * with the JDK Signature API.
     */
    @BeforeClass
    public static void generateKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        privateKey = Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
        publicKey = Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /**
     * Keys are inserted unsorted (b before a), and a "bsign" entry is included that the expected
     * signed string leaves out.
     */
    private static Map<String, String> urlParams() {
        Map<String, String> urlParams = new LinkedHashMap<>();
        urlParams.put("b", "2");
        urlParams.put("a", "1");
        urlParams.put("bsign", "url-sign");
        return urlParams;
    }

    private static Map<String, Object> bodyParams() {
        Map<String, Object> bodyParams = new LinkedHashMap<>();
        bodyParams.put("d", true);
        bodyParams.put("c", 5);
        bodyParams.put("bsign", "body-sign");
        // A list value, which the expected signed string also omits.
        bodyParams.put("e", Arrays.asList("x", "y"));
        return bodyParams;
    }

    @Test
    public void signIsAcceptedByVerify() {
        String sign = SignUtil.sign(urlParams(), bodyParams(), privateKey);
        assertTrue(SignUtil.verify(urlParams(), bodyParams(), publicKey, sign));
    }

    @Test
    public void verifyRefusesChangedValue() {
        String sign = SignUtil.sign(urlParams(), bodyParams(), privateKey);
        Map<String, Object> changed = bodyParams();
        // Only c changes, from 5 to 6, so this shows that a single altered value breaks
        // verification.
        changed.put("c", 6);
        assertFalse(SignUtil.verify(urlParams(), changed, publicKey, sign));
    }

    @Test
    public void signCoversSortedParamsWithoutSignFieldAndOtherTypes() throws Exception {
        String sign = SignUtil.sign(urlParams(), bodyParams(), privateKey);

        // The expected input combines the keys of both maps, sorted, with each key followed by its
        // value and no separators. "bsign" and the list are left out, and the Boolean is written
        // as "true".
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keyPair.getPublic());
        signature.update("a1b2c5dtrue".getBytes(StandardCharsets.UTF_8));
        assertTrue(signature.verify(Base64.getDecoder().decode(sign)));
    }

    @Test
    public void failuresGiveEmptySignOrFalse() {
        String sign = SignUtil.sign(urlParams(), bodyParams(), privateKey);
        // An unreadable private key yields an empty string rather than an exception.
        assertEquals("", SignUtil.sign(urlParams(), bodyParams(), "not a key"));
        // This is valid Base64 but not a public key, so verify returns false.
        assertFalse(SignUtil.verify(urlParams(), bodyParams(), "bm90IGEga2V5", sign));
        // A signature that is not valid Base64 also makes verify return false.
        assertFalse(SignUtil.verify(urlParams(), bodyParams(), publicKey, "not*base64"));
    }
}
