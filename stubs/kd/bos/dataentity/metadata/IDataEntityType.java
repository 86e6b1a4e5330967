// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
