/*
 * Two scheduled job methods, registered under the names cleanup and report: cleanup only bumps the
 * shared static counter, and report throws on every run.
 */
package org.obdeno.example;

import java.util.concurrent.atomic.AtomicInteger;

import org.obdeno.taurus.job.Job;
import org.obdeno.taurus.job.JobMethod;

/**
 * Tasks the scheduler runs through /schedule/executeJob?taskName=...
 */
@Job
public class DemoJob {

    public static final AtomicInteger cleanups = new AtomicInteger();

    @JobMethod("cleanup")
    public void cleanup() {
        cleanups.incrementAndGet();
    }

    @JobMethod("report")
    public void report() {
        throw new IllegalStateException("report source missing");
    }
}
