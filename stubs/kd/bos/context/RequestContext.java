/** Stand-in for the platform's kd.bos.context.RequestContext: the signed-in user, account and tenant of the current thread. */
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();
    /** The context made by the last sign-in (stub.Session.login); a thread without its own context gets a copy. */
    private static volatile RequestContext signedIn;

    private long currUserId;
    private String accountId;
    private String tenantId;
    private long orgId;
    private String traceId;
    private String globalSessionId;
    /** For a default copy: the sign-in context it was copied from. */
    private RequestContext origin;
    private boolean fallback;

    /**
     * The current thread's context. A thread that was given none (not a ThreadPools task, not the signed-in
     * thread) gets a copy of the last sign-in's context, renewed when a new sign-in happens.
     */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        RequestContext base = signedIn;
        if (ctx == null || (ctx.fallback && ctx.origin != base)) {
            ctx = base == null ? new RequestContext() : base.copy();
            ctx.fallback = true;
            ctx.origin = base;
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Makes ctx the current thread's context (null removes it). */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** Stand-in support: the context of a sign-in, made current and used as the default of other threads. */
    public static RequestContext signIn(long userId, String accountId, String tenantId) {
        RequestContext ctx = new RequestContext();
        ctx.currUserId = userId;
        ctx.accountId = accountId;
        ctx.tenantId = tenantId;
        ctx.traceId = UUID.randomUUID().toString().replace("-", "");
        ctx.globalSessionId = UUID.randomUUID().toString().replace("-", "");
        signedIn = ctx;
        CURRENT.set(ctx);
        return ctx;
    }

    /** A copy, handed to pool tasks so that they see the caller's user without sharing its object. */
    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.accountId = accountId;
        c.tenantId = tenantId;
        c.orgId = orgId;
        c.traceId = traceId;
        c.globalSessionId = globalSessionId;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** The user id as text. */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** The user's open id: here the user id as text. */
    public String getUserOpenId() {
        return String.valueOf(currUserId);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }
}
