/*
 * Holds one encryption scheme's settings: algorithm, length, scheme key, trust data key and
 * rotation state. It also keeps a map of earlier versions keyed by version string, so
 * getSchemeKey(ver) can return the key that matches the version data was written under. The class
 * is Serializable.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 加密方案
 *
 */
public class EncryptionScheme
  implements Serializable
{
  /**
   * Keep this value fixed, or data serialized earlier will fail to deserialize.
   */
  private static final long serialVersionUID = 2627345691335374232L;
  private long pkId;
  private String number;
  private String name;
  private String algorithm;
  private int length;
  private String schemeKey;
  /**
   * The initial value is "0" until setSource overrides it.
   */
  private String source = "0";

  private String trustDataKey;
  /**
   * "1.0" is the initial version. getSchemeKey(String) treats it as having no history versions.
   */
  private String version = "1.0";
  private Date nextRotationDate;
  private long rotateCount = 0L;

  /**
   * This field is public and mutable, and the getter hands back this same map, so changes made
   * through either are shared with the scheme.
   */
  public Map<String, SchemeHistoryVersion> historyVersions = new HashMap();

  public long getPkId() {
    return this.pkId;
  }

  public void setPkId(long pkId) {
    this.pkId = pkId;
  }

  public String getNumber() {
    return this.number;
  }

  public void setNumber(String number) {
    this.number = number;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAlgorithm() {
    return this.algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public int getLength() {
    return this.length;
  }

  public void setLength(int length) {
    this.length = length;
  }

  
  public String getSchemeKey()
  {
    return this.schemeKey;
  }
  
  public String getSchemeKey(String ver) {
    
      // This compares getVersion(), so a blank version counts as "1.0". The current key is
      // returned when the version is "1.0" or equals ver. For example, with version "3" and ver
      // "3" it returns schemeKey, and with ver "2" it reads the history entry.
      if (!StringUtils.equals(getVersion(), "1.0") && !StringUtils.equals(getVersion(), ver))
    {
      // The history map must hold an entry for ver whenever ver differs from a version other than
      // "1.0".
      return ((SchemeHistoryVersion)getHistoryVersions().get(ver)).getSchemeKey();
    }
    
    return this.schemeKey;
  }

  public void setSchemeKey(String schemeKey)
  {
    this.schemeKey = schemeKey;
  }

  public String getSource() {
    return this.source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getTrustDataKey() {
    return this.trustDataKey;
  }

  public void setTrustDataKey(String trustDataKey) {
    this.trustDataKey = trustDataKey;
  }

  public String getVersion() {
    // A blank version reads as "1.0", so callers never see a null or empty version from this
    // getter.
    return StringUtils.isBlank(this.version) ? "1.0" : this.version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public Map<String, SchemeHistoryVersion> getHistoryVersions() {
    return this.historyVersions;
  }

  public void setHistoryVersions(Map<String, SchemeHistoryVersion> historyVersions) {
    this.historyVersions = historyVersions;
  }

  public Date getNextRotationDate() {
    return this.nextRotationDate;
  }

  public void setNextRotationDate(Date nextRotationDate) {
    this.nextRotationDate = nextRotationDate;
  }

  public long getRotateCount() {
    return this.rotateCount;
  }

  public void setRotateCount(long rotateCount) {
    this.rotateCount = rotateCount;
  }
}
