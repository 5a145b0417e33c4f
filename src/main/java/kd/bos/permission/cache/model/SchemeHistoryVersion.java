/*
 * An earlier version of an encryption scheme: the key that data written under that version was
 * encrypted with (see EncryptionScheme.getSchemeKey(String)).
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

public class SchemeHistoryVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    private String version;
    private String schemeKey;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSchemeKey() {
        return schemeKey;
    }

    public void setSchemeKey(String schemeKey) {
        this.schemeKey = schemeKey;
    }
}
