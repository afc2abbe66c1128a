/*
 * Checks a manually entered licence key against the signed-in account and, when it holds, stores
 * it through LicenseManager. A key is two URL-safe Base64 parts joined by a dot: a payload and its
 * SHA256withRSA signature, which is verified with the embedded public key. The payload must hold
 * five pipe-separated fields that match the user's email and the code from accountCode, with an
 * expiry still in the future.
 */
package pk.welsavel.whatsapp;

import android.content.Context;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

final class ManualLicense {
    /**
     * X.509 SubjectPublicKeyInfo bytes in standard Base64, decoded again on every activate call; a
     * key verifies only when it was signed with the matching private key.
     */
    private static final String PUBLIC_KEY =
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmHz3fpWm34rS"
            + "/wL3xpeVNZhkkKBC2NRqKljojK7aiJU4gYivIs2yvKJBMOmngQBwjEeZ"
            + "fubBQ+7Ce9vuxA1sgj4nzJybvTWL0pNFfyab7RGDazTp4BQwDlnYkEB8"
            + "arFmYObp6R2DYn7ncj/lyWl6vuRCw1ZsHn2aqPWzceYBavnmxTGkOGmf"
            + "iF6bkuf2x/TOyP7rqg8t0TSjzC0GME4xxoF1pTznk3fUDWpNpVvxoq3Y"
            + "VIokFJeBYBXbjij8KelOY5tg17QY/kWHcFbndf2JGFMzUzwetI0xlb1a"
            + "myJWk1fhilaRlTTqfP7sX9x5JiyewiaaplgEDRMM9rnTWMebKQIDAQAB";

    /**
     * Outcome of activate; message is user-facing text on success and on each failure.
     */
    static final class Result {
        final boolean ok;
        final String message;

        Result(boolean ok, String message) {
            this.ok = ok;
            this.message = message;
        }
    }

    /**
     * Derives a short per-user code from the SHA-256 of the UTF-8 uid, taking its first 10 bytes
     * as uppercase hex, so the result is 20 characters; a byte of -1 formats as FF. It returns
     * fixed words instead when nobody is signed in or hashing throws.
     */
    static String accountCode() {
        try {
            String uid = FirebaseAuth.getInstance().getUid();
            if (uid == null) return "SIGN-IN-REQUIRED";
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(uid.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                out.append(String.format(Locale.US, "%02X", hash[i]));
            }
            return out.toString();
        } catch (Exception ignored) {
            return "UNAVAILABLE";
        }
    }

    static Result activate(Context context, String key) {
        try {
            String uid = FirebaseAuth.getInstance().getUid();
            String email = FirebaseAuth.getInstance().getCurrentUser() == null
                    ? "" : FirebaseAuth.getInstance().getCurrentUser().getEmail();
            // Both uid and a non-blank email are required because the payload is bound to the
            // email and to accountCode, which is derived from the uid.
            if (uid == null || email == null || email.trim().isEmpty()) {
                return new Result(false, "Log in before activating a key.");
            }
            // A null key throws here and, like any later decode or number-parse failure, ends in
            // the catch below.
            String[] parts = key.trim().split("\\.");
            if (parts.length != 2) {
                return new Result(false, "Invalid key format.");
            }
            byte[] data = decode(parts[0]);
            byte[] signature = decode(parts[1]);
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(
                            Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey);
            verifier.update(data);
            // The signature is checked before the payload is split, so no field is read from
            // unverified data.
            if (!verifier.verify(signature)) {
                return new Result(false, "This key is not authentic.");
            }
            String[] fields = new String(data, StandardCharsets.UTF_8).split("\\|");
            if (fields.length != 5) {
                return new Result(false, "Invalid key data.");
            }
            // Both comparisons ignore case; fields[2] is what gets stored and named in the success
            // message.
            if (!fields[0].equalsIgnoreCase(email.trim())
                    || !fields[1].equalsIgnoreCase(accountCode())) {
                return new Result(false, "This key belongs to another WelsaVel account.");
            }
            // Expiry is in epoch milliseconds and is compared with the device clock; a value equal
            // to now already counts as expired.
            long expiresAt = Long.parseLong(fields[4]);
            if (expiresAt <= System.currentTimeMillis()) {
                return new Result(false, "This key has expired.");
            }
            new LicenseManager(context).storeManual(uid, fields[2], expiresAt);
            return new Result(true, fields[2] + " activated successfully.");
        } catch (Exception ignored) {
            return new Result(false, "Invalid or damaged licence key.");
        }
    }

    // Decodes URL-safe Base64 that may lack its padding.
    private static byte[] decode(String value) {
        // Padding is restored to a multiple of four: length 10 gives (4 - 2) % 4 = 2, so "==" is
        // appended, while length 8 gives 0. Then '-' and '_' become '+' and '/' for the standard
        // decoder.
        int padding = (4 - value.length() % 4) % 4;
        return Base64.decode((value + "====".substring(0, padding))
                .replace('-', '+').replace('_', '/'), Base64.DEFAULT);
    }
}
