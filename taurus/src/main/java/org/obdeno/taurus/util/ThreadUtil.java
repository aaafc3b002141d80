/*
 * sleep rethrows interruption as an unchecked exception; start launches a new thread and returns
 * it.
 */
package org.obdeno.taurus.util;

public class ThreadUtil {

    public static void sleep(long mseconds) {
        try {
            Thread.sleep(mseconds);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Thread start(Runnable run) {
        Thread t = new Thread(run);
        t.start();
        return t;
    }
}
