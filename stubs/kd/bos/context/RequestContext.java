/* Stand-in for the platform (not part of the permission module): the per-thread current request context.
   The host fills a new RequestContext with the setters and installs it with set(ctx); get() returns the
   thread's context, an empty one (no user, no account) until the host sets one. The language defaults
   to zh_CN. Setting a context starts a new request on the thread, so it also clears the ThreadCache. */
package kd.bos.context;

import kd.bos.cache.ThreadCache;
import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String userId;
    private String userName;
    private String accountId;
    private String tenantId;
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String client;
    private String loginIP;

    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Installs ctx as the current thread's context (null clears it) and starts a fresh ThreadCache. */
    public static void set(RequestContext ctx) {
        ThreadCache.clear();
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The user id as a long; 0 when no user is set. */
    public long getCurrUserId() {
        return userId == null || userId.trim().isEmpty() ? 0L : Long.parseLong(userId.trim());
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang == null ? Lang.zh_CN : lang;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
