/** Stand-in for the platform's kd.bos.dc.api.model.Account: a data-centre account (id, name, tenant). */
package kd.bos.dc.api.model;

public class Account {
    private String accountId;
    private String accountName;
    private String tenantId;

    public Account(String accountId, String accountName, String tenantId) {
        this.accountId = accountId;
        this.accountName = accountName;
        this.tenantId = tenantId;
    }

    public String getAccountName() {
        return accountName;
    }
}
