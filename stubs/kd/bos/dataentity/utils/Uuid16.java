/* Stand-in for the platform (not part of the permission module): a random 16-character id
   (96 random bits, URL-safe Base64). */
package kd.bos.dataentity.utils;

import java.security.SecureRandom;
import java.util.Base64;

public final class Uuid16 {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String text;

    private Uuid16(String text) {
        this.text = text;
    }

    public static Uuid16 create() {
        byte[] b = new byte[12];
        RANDOM.nextBytes(b);
        return new Uuid16(Base64.getUrlEncoder().withoutPadding().encodeToString(b));
    }

    @Override
    public String toString() {
        return text;
    }
}
