// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.treebuilder;

public class FilterFieldBuildOption {
    public FilterFieldBuildOption() {
    }
}
