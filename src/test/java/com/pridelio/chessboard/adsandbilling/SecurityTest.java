/*
 * Checks Security.verifyPurchase against a key pair made for the test: a signature over the exact
 * data verifies with the matching Base64 public key, while changed data, another key, a string
 * that is not a key and a malformed signature all give false.
 */
package com.pridelio.chessboard.adsandbilling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** The signature check of purchases. */
@RunWith(RobolectricTestRunner.class)
public class SecurityTest {

    @Test
    public void onlyDataSignedWithTheKeysOwnPrivateKeyVerifies() throws GeneralSecurityException {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String data = "{\"productId\":\"remove_ads\"}";
        // verifyPurchase must check SHA1withRSA signatures, or the first assert fails.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        // Base64.DEFAULT wraps long output into lines, so verifyPurchase must accept Base64 text
        // with line breaks in both the key and the signature.
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);

        assertTrue(Security.verifyPurchase(publicKey, data, signature));
        assertFalse(Security.verifyPurchase(publicKey, data.replace("remove_ads", "unlock"), signature));
        String otherKey = Base64.encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.DEFAULT);
        assertFalse(Security.verifyPurchase(otherKey, data, signature));
        assertFalse(Security.verifyPurchase("YOUR_BASE64_ENCODED_PUBLIC_KEY", data, signature));
        // A signature that is not valid Base64 must give false rather than throw.
        assertFalse(Security.verifyPurchase(publicKey, data, "not a signature"));
    }
}
