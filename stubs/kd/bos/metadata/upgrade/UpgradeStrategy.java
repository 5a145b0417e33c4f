/* Stand-in for the platform (not part of the permission module): how a metadata upgrade moves its tables. */
package kd.bos.metadata.upgrade;

public class UpgradeStrategy {
}
