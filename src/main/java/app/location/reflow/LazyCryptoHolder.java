/*
 * Lazily creates a MONTIOR-type Encryptor through CryptoFactory and caches it under a fixed
 * CacheUtil key; synchronized so concurrent first calls don't each create one.
 */
package app.location.reflow;

import common.CacheUtil;
import common.Encryptor;

public class LazyCryptoHolder {
    public static synchronized Encryptor getEncryptor() {
        Encryptor encryptor = CacheUtil.get("LAZYPOSMTENCRY", null);
        if (encryptor == null) {
            encryptor = CryptoFactory.getInstance().createEncryptor(ReflowInfo.LogType.MONTIOR);
            CacheUtil.put("LAZYPOSMTENCRY", encryptor);
        }

        return encryptor;
    }
}
