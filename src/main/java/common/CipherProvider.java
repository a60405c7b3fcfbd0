package common;

import app.location.reflow.ReflowInfo;

import java.security.PublicKey;
import java.util.EnumMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * One cipher per log type: RSA with the public key of the server that reads that type, over the
 * request's key followed by the data. Without a key set for the type, the cipher answers null.
 */
public class CipherProvider {
    private static final CipherProvider INSTANCE = new CipherProvider();
    private final Map<ReflowInfo.LogType, PublicKey> keys = new EnumMap<>(ReflowInfo.LogType.class);

    public static CipherProvider getInstance() {
        return INSTANCE;
    }

    /** The public key of the server that receives this log type (for CORSSDK, the CORS server). */
    public synchronized void setPublicKey(ReflowInfo.LogType type, PublicKey key) {
        keys.put(type, key);
    }

    public KeyCipher getCipher(ReflowInfo.LogType type) {
        return (data, key) -> {
            PublicKey publicKey;
            synchronized (this) {
                publicKey = keys.get(type);
            }
            try {
                byte[] plain = new byte[key.length + data.length];
                System.arraycopy(key, 0, plain, 0, key.length);
                System.arraycopy(data, 0, plain, key.length, data.length);
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.ENCRYPT_MODE, publicKey);
                return cipher.doFinal(plain);
            } catch (Exception e) {
                return null;
            }
        };
    }
}
