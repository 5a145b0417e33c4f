/*
 * Checks that an EncryptionScheme gives its current key for its own version, a history entry's key
 * for an older version, and its single key for any version when it has no history.
 */
package kd.bos.permission.cache.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EncryptionSchemeTest {

    @Test
    void theKeyOfEachDataVersion() {
        EncryptionScheme scheme = new EncryptionScheme();
        scheme.setSchemeKey("key3");
        scheme.setVersion("3");
        SchemeHistoryVersion v2 = new SchemeHistoryVersion();
        v2.setSchemeKey("key2");
        // History entries are keyed by version string, so "2" finds v2 and "3" matches the
        // scheme's own version.
        scheme.getHistoryVersions().put("2", v2);

        assertEquals("key3", scheme.getSchemeKey("3"));
        assertEquals("key2", scheme.getSchemeKey("2"));
    }

    @Test
    void aSchemeThatNeverRotatedHasOneKey() {
        EncryptionScheme scheme = new EncryptionScheme();
        scheme.setSchemeKey("only");
        assertEquals("only", scheme.getSchemeKey("2"));
        // a version loaded blank reads as "1.0" and still has the one key
        scheme.setVersion(null);
        assertEquals("only", scheme.getSchemeKey("1.0"));
    }
}
