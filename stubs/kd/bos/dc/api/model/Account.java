// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dc.api.model;

import java.util.List;

public class Account {
    public Account() {
    }
    public List<DBInstance> getDBInstanceList() { return null; }
}
