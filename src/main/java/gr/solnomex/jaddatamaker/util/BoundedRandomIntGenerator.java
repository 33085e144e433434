/*
 * Supplies integers below a requested bound. supplying returns a generator that yields its given
 * values in order, and throws if a value is not below the bound or the values run out.
 */
package gr.solnomex.jaddatamaker.util;

import java.util.concurrent.atomic.AtomicInteger;

public interface BoundedRandomIntGenerator {
    int nextInt(int bound);

    static BoundedRandomIntGenerator supplying(int ...values) {
        AtomicInteger count = new AtomicInteger(0);
        return bound -> {
            int result = values[count.getAndIncrement()];
            if(bound <= result) throw new IllegalStateException();
            return result;
        };
    }
}
