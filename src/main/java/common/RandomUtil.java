/*
 * Fills a new array of the requested length from one shared SecureRandom; a count of zero gives an
 * empty array.
 */
package common;

import java.security.SecureRandom;

public class RandomUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
