package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wraps a cached or fixed-size executor.
 */
public final class ThreadPool {

    private static Object LOCK = new Object();
    /**
     * Nothing in this class shuts this executor down.
     */
    public ExecutorService executor;

    public ThreadPool(int i) {
        // A non-positive size gives a cached thread pool
        executor = (i <= 0 ? Executors.newCachedThreadPool() : Executors.newFixedThreadPool(i));
    }

    /**
     * A size of 0 gives an unbounded cached pool.
     */
    public ThreadPool() {
        this(0);

    }


}
