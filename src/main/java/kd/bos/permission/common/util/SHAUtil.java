/*
 * SHA-256 digests used as short, deterministic cache keys. A collection is digested over its
 * elements' text in sorted order, so equal sets give equal keys whatever their iteration order.
 */
package kd.bos.permission.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.stream.Collectors;

public class SHAUtil {

    private SHAUtil() {
    }

    /** Lower-case hex SHA-256 of the value's text; null is digested as the empty text. */
    public static String encode(Object value) {
        String text;
        if (value == null) {
            text = "";
        } else if (value instanceof Collection) {
            text = ((Collection<?>) value).stream().map(String::valueOf).sorted().collect(Collectors.joining(","));
        } else {
            text = String.valueOf(value);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
