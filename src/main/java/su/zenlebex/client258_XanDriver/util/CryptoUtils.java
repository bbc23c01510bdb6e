package su.zenlebex.client258_XanDriver.util;

import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Шифрование данных приложения.
 * Пароль: SHA-256 в шестнадцатеричном виде (строчные буквы).
 * Файл "rates" и строка импорта настроек: AES/CBC/PKCS5Padding, ключ и IV — две половины SHA-256
 * от имени пакета приложения; строка импорта — такой шифротекст в Base64.
 */
public class CryptoUtils {

    private static final String KEY_SOURCE = "su.zenlebex.client258_XanDriver";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    private static CryptoUtils instance;

    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    private CryptoUtils() {
        byte[] digest = sha256(KEY_SOURCE);
        key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
        iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
    }

    public static synchronized CryptoUtils getInstance() {
        if (instance == null) {
            instance = new CryptoUtils();
        }
        return instance;
    }

    public Cipher getEncryptCipher() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        return cipher;
    }

    public Cipher getDecryptCipher() throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher;
    }

    /**
     * Расшифровывает строку импорта настроек (Base64) в текст.
     */
    public String decrypt(String base64) throws GeneralSecurityException {
        byte[] data = Base64.decode(base64, Base64.DEFAULT);
        return new String(getDecryptCipher().doFinal(data), StandardCharsets.UTF_8);
    }

    public String hash(String password) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(password)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Пароль в том виде, в каком его получает сервер при входе (с useHashPassword — хеш сохраненного).
     */
    public static String getStoredPassword(SharedPreferences prefs) {
        String password = prefs.getString("password", "");
        if (prefs.getBoolean("useHashPassword", false)) {
            return getInstance().hash(password);
        }
        return password;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
