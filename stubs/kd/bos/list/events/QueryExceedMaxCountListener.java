// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list.events;

public interface QueryExceedMaxCountListener {
}
