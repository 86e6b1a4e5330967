// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.treebuilder;

/** Options of FormTreeBuilder.buildFilterColumns; the defaults list every header field. */
public class FilterFieldBuildOption {
    public FilterFieldBuildOption() {
    }
}
