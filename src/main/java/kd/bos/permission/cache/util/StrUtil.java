/*
 * String helpers: compact cache values (gzip + Base64), pull the quoted items out of a list
 * text, and a JSON text for messages.
 */
package kd.bos.permission.cache.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.alibaba.fastjson.JSON;

public class StrUtil {

    private static final Pattern QUOTED = Pattern.compile("'([^']*)'|\"([^\"]*)\"");

    private StrUtil() {
    }

    /** The value's text gzip-compressed and Base64-encoded; null stays null. */
    public static String compress(Object value) {
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /** The inverse of compress. */
    public static String uncompress(String compressed) {
        if (compressed == null || compressed.isEmpty()) {
            return compressed;
        }
        try (GZIPInputStream gzip = new GZIPInputStream(
                new ByteArrayInputStream(Base64.getDecoder().decode(compressed)))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The non-blank items written in single or double quotes, e.g. "'a','b'" gives {a, b}. */
    public static Set<String> extractQuotedItemsToSet(String text) {
        Set<String> result = new HashSet<>();
        if (text == null) {
            return result;
        }
        Matcher matcher = QUOTED.matcher(text);
        while (matcher.find()) {
            String item = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            if (!item.trim().isEmpty()) {
                result.add(item.trim());
            }
        }
        return result;
    }

    public static String fast2JsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
