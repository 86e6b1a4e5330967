// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }
    public BasedataEntityType(String name) {
        super(name);
    }
}
