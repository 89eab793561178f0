package com.belbelio.android.util.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Google Play purchase data against its signature with the app's licence key.
 */
public final class SignatureVerifier {

    private SignatureVerifier() {
    }

    /**
     * @param base64PublicKey the app's licence key from the Play Console (base64 X.509 RSA key)
     * @param signedData the purchase data JSON, exactly as Play returned it
     * @param signature the base64 SHA1withRSA signature Play returned with it
     * @return true only when the signature verifies; empty input, a malformed key or signature,
     *         or a mismatch gives false
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException: the key or signature is not valid base64.
            return false;
        }
    }
}
