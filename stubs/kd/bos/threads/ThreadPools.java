// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.threads;

public class ThreadPools {
    public ThreadPools() {
    }
    /** newFixedThreadPool(name, size, monitor group). */
    public static ThreadPool newFixedThreadPool(String a0, int a1, String a2) { return new ThreadPool(a0, a1); }
}
