// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.threads;

public class ThreadPools {
    public ThreadPools() {
    }
    public static ThreadPool newFixedThreadPool(String a0, int a1, String a2) { return null; }
}
