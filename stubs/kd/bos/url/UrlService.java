/* Stand-in for the platform (not part of the permission module): the address users reach the system at.
   It comes from the system property "domain.contextUrl" (per tenant "domain.contextUrl.<tenant>"),
   by default this machine. */
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("domain.contextUrl", "http://localhost:8080");
    }

    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return System.getProperty("domain.contextUrl." + tenantCode, getDomainContextUrl());
    }
}
