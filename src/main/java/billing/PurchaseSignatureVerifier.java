/*
 * Checks that a purchase's signed JSON matches its Base64 signature under an RSA public key.
 * verifyPurchase rejects empty input, decodes the key with decodePublicKey and passes it to
 * verifySignature, which returns false on bad Base64, a mismatch, an invalid key or a signature
 * error. A missing RSA or SHA1withRSA algorithm is rethrown as RuntimeException and a bad key spec
 * as IOException.
 */
package billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public abstract class PurchaseSignatureVerifier {
    /**
     * Expects Base64 of X.509 SubjectPublicKeyInfo bytes, the form X509EncodedKeySpec reads.
     */
    public static PublicKey decodePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w("Billing/Security", msg);
            throw new IOException(msg);
        }
    }

    public static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w("Billing/Security", "Base64 decoding failed.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(publicKey);
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                Log.w("Billing/Security", "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.w("Billing/Security", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.w("Billing/Security", "Signature exception.");
        }
        return false;
    }

    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // Any null or empty argument returns false before any decoding happens.
        if (!TextUtils.isEmpty(signedData) && !TextUtils.isEmpty(base64PublicKey) && !TextUtils.isEmpty(signature)) {
            return verifySignature(decodePublicKey(base64PublicKey), signedData, signature);
        }

        Log.w("Billing/Security", "Purchase verification failed: missing data.");
        return false;
    }
}
