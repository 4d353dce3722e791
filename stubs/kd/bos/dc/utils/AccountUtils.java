/** Stand-in for the platform's kd.bos.dc.utils.AccountUtils: the only account known here is the signed-in one (its id doubles as its name). */
package kd.bos.dc.utils;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;

public final class AccountUtils {
    private AccountUtils() {
    }

    /** The current context's account when the id is its id; null for any other id. */
    public static Account getAccountById(String accountId) {
        RequestContext ctx = RequestContext.get();
        if (accountId == null || !accountId.equals(ctx.getAccountId())) {
            return null;
        }
        return new Account(accountId, accountId, ctx.getTenantId());
    }
}
