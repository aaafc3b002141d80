package org.obdeno.example;

import java.util.concurrent.atomic.AtomicInteger;

import org.obdeno.taurus.cache.Cached;

/**
 * Slow computations whose results are cached (@Cached, with cache.enable=true).
 */
public class DemoCalculator {

    public static final AtomicInteger runs = new AtomicInteger();

    /** Multiplies the squares; set in applicationContext.xml. */
    private long scale;

    public void setScale(long scale) {
        this.scale = scale;
    }

    @Cached(cacheTime = 60)
    public String square(Long n) {
        runs.incrementAndGet();
        return String.valueOf(n * n * scale);
    }

    @Cached(toJVM = true)
    public Long cube(Long n) {
        runs.incrementAndGet();
        return n * n * n;
    }
}
