package org.obdeno.taurus.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

public final class PID {
	/**
	 * Returns the process id of the running JVM, taken from the runtime name ("pid@host").
	 */
	public static String getPID() {
		RuntimeMXBean rtb = ManagementFactory.getRuntimeMXBean();
		return rtb.getName().split("@")[0];
	}
}
