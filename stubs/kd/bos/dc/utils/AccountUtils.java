/* Stand-in for the platform (not part of the permission module): the account of an id; this stand-in serves
   one data centre, so the account belongs to the current request's tenant. */
package kd.bos.dc.utils;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static Account getAccountById(String accountId) {
        return accountId == null ? null : new Account(accountId, RequestContext.get().getTenantId());
    }
}
