// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dc.api.model;

import java.util.ArrayList;
import java.util.List;

/** A data centre account: its id, tenant and database instances. */
public class Account {
    private String accountId;
    private String tenantId;
    private List<DBInstance> dbInstances = new ArrayList<>();

    public Account() {
    }
    public Account(String accountId, String tenantId, List<DBInstance> dbInstances) {
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.dbInstances = dbInstances;
    }
    public String getAccountId() { return accountId; }
    public String getTenantId() { return tenantId; }
    public List<DBInstance> getDBInstanceList() { return dbInstances; }
}
