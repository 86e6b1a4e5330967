// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list.events;

public class QueryExceedMaxCountEvent extends java.util.EventObject {
    public QueryExceedMaxCountEvent() {
        super(new Object());
    }
    public QueryExceedMaxCountEvent(Object source) {
        super(source == null ? new Object() : source);
    }
}
