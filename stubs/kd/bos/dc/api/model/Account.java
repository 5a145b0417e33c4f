/* Stand-in for the platform (not part of the permission module): a data-centre account. */
package kd.bos.dc.api.model;

public class Account {
    private final String accountId;
    private final String tenantId;

    public Account(String accountId, String tenantId) {
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
