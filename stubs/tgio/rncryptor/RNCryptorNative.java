// Stand-in for tgio's RNCryptorNative (com.github.tgio:rncryptor-native), whose AAR carries only native
// code built for Android. Decrypts RNCryptor v3 (password-based, base64 text) with jncryptor instead.
package tgio.rncryptor;

import android.util.Base64;

import org.cryptonode.jncryptor.AES256JNCryptor;

import java.nio.charset.StandardCharsets;

public class RNCryptorNative {

    public interface RNCryptorNativeCallback {
        void done(String result, Exception error);
    }

    /** The callback runs on the caller's thread before this returns: the result, or null and the error. */
    public static void decryptAsync(String encrypted, String password, RNCryptorNativeCallback callback) {
        String result = null;
        Exception error = null;
        try {
            result = new String(new AES256JNCryptor().decryptData(Base64.decode(encrypted, Base64.DEFAULT), password.toCharArray()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            error = e;
        }
        callback.done(result, error);
    }
}
