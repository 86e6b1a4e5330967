// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.threads;

public class ThreadPools {
    public ThreadPools() {
    }
    /** newFixedThreadPool(name, size, monitor group). */
    public static ThreadPool newFixedThreadPool(String name, int size, String monitorGroup) { return new ThreadPool(name, size); }
}
