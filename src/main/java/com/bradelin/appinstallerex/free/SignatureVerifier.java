/*
 * verifyPurchase first rejects empty inputs. It then decodes the base64 X.509 key into an RSA
 * PublicKey and checks a SHA1withRSA signature over the UTF-8 bytes of the data. An unreadable key
 * throws IOException, while an undecodable signature or a key or signature error in verify returns
 * false after logging; a missing algorithm is rethrown unchecked.
 */
package com.bradelin.appinstallerex.free;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

// Checks the store's signature of purchase data against the app's public key.
public class SignatureVerifier {

    private static final String TAG = AppLog.truncateTag("SignatureVerifier");

    /**
     * Returns true only when signature is a valid SHA1withRSA signature of signedData under the
     * X.509 RSA key in base64PublicKey. Empty inputs or a bad signature give false; a key that
     * cannot be read throws IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        // TextUtils.isEmpty is true for null as well as "", so null inputs also give false.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            AppLog.logWarning(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // The key is parsed before the signature is decoded, so a bad key throws even when the
        // signature is malformed too.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Android's Base64.decode throws IllegalArgumentException on malformed input, which is
            // caught below together with bytes that do not form an X.509 key.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA is supported on every platform.
            throw new RuntimeException(e);
        } catch (IllegalArgumentException | InvalidKeySpecException e) {
            AppLog.logWarning(TAG, "Invalid public key: " + e);
            // The cause is kept, so callers can see which parse failed.
            throw new IOException("Invalid public key", e);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            AppLog.logWarning(TAG, "Base64 decoding of the signature failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // The bytes verified are the UTF-8 encoding of the string, so any non-ASCII characters
            // must have been signed in that same encoding.
            signatureAlgorithm.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!signatureAlgorithm.verify(signatureBytes)) {
                AppLog.logWarning(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // SHA1withRSA is supported on every platform.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // Raised by initVerify when the key does not suit RSA verification; it falls through
            // to return false.
            AppLog.logWarning(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            AppLog.logWarning(TAG, "Signature exception.");
        }
        // Reached only after an InvalidKeyException or a SignatureException.
        return false;
    }
}
