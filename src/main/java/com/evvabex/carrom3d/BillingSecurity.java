package com.evvabex.carrom3d;

import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.util.BillingHelper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Security-related methods for verifying the signature of purchases on the device.
 */
class BillingSecurity {
    private static final String TAG = "DCG";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    /**
     * Must match the algorithm the purchase JSON was signed with, or every signature fails.
     */
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Base64 of an X.509 encoded key, as read by generatePublicKey through X509EncodedKeySpec.
     */
    @SuppressWarnings("SpellCheckingInspection")
    static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn/FAzbSdItFNipzEfG+QDcJQQMcR0kQ5hpg/MgS0Y4UuRhl8elT14/RVzb20IGzkhn78d7DSf6vTnBI2Gvi8uDwBWrUxdgEvoU9RleKQgqVosv/VnwZA2D7i3RaN/lxeuRDegIHBcCzPxTsUME3C/3UvkI1o37WY2+kUzD+4dpTqmBxnoGKfdE2VTSnUADYY3MFfhYTnilXhyRSKf8088naKUfclpkz3HPmHPEfxeP3wa70bQ3/nylzzthl2n18MBiQKFBj1cZ8fX9Axgcd9o1vyeXuYPFWdhhNmie6l9eZpcOpPlZbXTLNTgYFWKIpTQ/nXBpRWitRWbY7IY6p7zwIDAQAB";

    /**
     * Verifies that the data was signed with the given signature, and returns
     * whether the purchase is verified. The data is in JSON format and signed
     * with a private key.
     * @param base64PublicKey the base64-encoded public key to use for verifying.
     * @param signedData the signed JSON string (signed, not encrypted)
     * @param signature the signature for the data, signed with the private key
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData,
        String signature) throws IOException {
        // TextUtils.isEmpty covers null too, so missing inputs give false rather than an
        // exception.
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)
            || TextUtils.isEmpty(signedData)) {
            BillingHelper.logWarn(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        // A malformed key throws IOException out of this method instead of returning false.
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the
     * Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException if encodedPublicKey is invalid.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Invalid Base64 here throws IllegalArgumentException, which is not caught and
            // propagates to the caller.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            BillingHelper.logWarn(TAG, msg);
            throw new IOException(msg);
        }
    }
    /**
     * Verifies that the signature from the server matches the computed
     * signature on the data.  Returns true if the data is correctly signed.
     *
     * @param publicKey public key associated with the developer account
     * @param signedData signed data from server
     * @param signature server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Invalid Base64 in the signature gives false, not an exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            BillingHelper.logWarn(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // The bytes must equal the signed ones exactly, so signedData has to be the unmodified
            // original JSON; getBytes uses the platform default charset.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                BillingHelper.logWarn(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            // A missing algorithm is treated as unrecoverable rather than as a failed check.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            BillingHelper.logWarn(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            BillingHelper.logWarn(TAG, "Signature exception.");
        }
        return false;
    }
}
