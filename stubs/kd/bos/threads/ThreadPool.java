// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.threads;

public class ThreadPool {
    public ThreadPool() {
    }
    public <T> java.util.concurrent.Future<T> submit(java.util.concurrent.Callable<T> a0) { return null; }
}
