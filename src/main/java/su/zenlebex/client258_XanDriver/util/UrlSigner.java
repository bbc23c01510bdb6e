package su.zenlebex.client258_XanDriver.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class UrlSigner {

    /**
     * SHA256withRSA signature of the data, base64. The key is a PKCS#8 RSA private key, in PEM
     * or bare base64. A key that cannot be used gives "".
     */
    public static String sign(String key, String data) {
        try {
            String base64 = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            CrashlyticsLogger.logException("UrlSigner", e);
            return "";
        }
    }
}
