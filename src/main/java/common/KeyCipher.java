package common;

/** Encrypts data together with a request's own key; null or empty when it can't. */
public interface KeyCipher {
    byte[] encrypt(byte[] data, byte[] key);
}
