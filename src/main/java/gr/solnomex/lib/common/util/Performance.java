/*
 * Keeps named running totals of elapsed nanoseconds, and each name is registered once in a static
 * map. Callers open a Stopwatch with start(). Calling stop or close on it adds the elapsed time to
 * the owning instance's LongAdder. The static resetAll and allNonZeroDurations walk every
 * registered instance while holding the map's lock.
 */
package gr.solnomex.lib.common.util;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.LongAdder;

public final class Performance
{

    /**
     * Every instance created is kept here by name and is never removed. Each access in this class
     * locks on the map itself, because HashMap has no synchronization of its own.
     */
    private static final Map<String, Performance> INSTANCES = new HashMap<>();

    public static Performance of(Class<?> clazz)
    {
        return named(clazz.getSimpleName());
    }

    public static Performance of(Class<?> clazz, String name)
    {
        // For example, class Foo with name "load" gives the key "Foo.load".
        return named(clazz.getSimpleName() + '.' + name);
    }

    public static Performance named(String name)
    {
        synchronized (INSTANCES)
        {
            // Names are unique for the life of the process. A second request for the same name,
            // such as calling of(Foo.class) twice, throws instead of returning the instance
            // already registered.
            if (INSTANCES.containsKey(name))
            {
                throw new IllegalArgumentException("Duplicate name: " + name);
            }
            var p = new Performance(name);
            INSTANCES.put(name, p);
            return p;
        }
    }

    public static void resetAll()
    {
        synchronized (INSTANCES)
        {
            for (var p : INSTANCES.values())
            {
                p.reset();
            }
        }
    }

    public static Map<String, Duration> allNonZeroDurations()
    {
        synchronized (INSTANCES)
        {
            var result = new HashMap<String, Duration>();
            for (var entry : INSTANCES.entrySet())
            {
                var duration = entry.getValue().duration();
                if (!duration.isZero())
                {
                    result.put(entry.getKey(), duration);
                }
            }
            return result;
        }
    }

    private final String name;
    /**
     * LongAdder lets stopwatches on many threads add to the total without a lock. Its sum() in
     * duration() is not an atomic snapshot while adds are running.
     */
    private final LongAdder total = new LongAdder();

    private Performance(String name)
    {
        this.name = Objects.requireNonNull(name);
    }

    public String name()
    {
        return name;
    }

    public void reset()
    {
        total.reset();
    }

    public Duration duration()
    {
        // Converts the nanosecond total. For example, stopwatches of 3 ms and 5 ms give PT0.008S.
        return Duration.ofNanos(total.sum());
    }

    public Stopwatch start()
    {
        return new Stopwatch();
    }

    void report(long duration)
    {
        total.add(duration);
    }

    public final class Stopwatch implements AutoCloseable
    {

        private final long start;
        /**
         * Ensures each stopwatch counts once, so calling stop() and then close() (as
         * try-with-resources does) adds its time only once.
         */
        private boolean reported;

        Stopwatch()
        {
            // nanoTime is monotonic, so the difference taken in stop() measures elapsed time
            // regardless of changes to the wall clock.
            this.start = System.nanoTime();
        }

        public void stop()
        {
            if (!reported)
            {
                reported = true;
                report(System.nanoTime() - start);
            }
        }

        @Override
        public void close()
        {
            stop();
        }
    }
}
