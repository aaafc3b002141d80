/*
 * Takes a snapshot of every live JVM thread and renders each one as a line with its id, name,
 * state, daemon flag and priority.
 */
package org.obdeno.taurus.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * 当前JVM中一个线程的信息
 */
public class ThreadInfos {

	private final Thread thread;

	private ThreadInfos(Thread thread) {
		this.thread = thread;
	}

	public static List<ThreadInfos> buildThreadInformationsList() {
		List<ThreadInfos> list = new ArrayList<ThreadInfos>();
		// Only the key set of the stack-trace map is used. State is read later, in toString, so it
		// may have changed by then.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			list.add(new ThreadInfos(thread));
		}
		return list;
	}

	@Override
	public String toString() {
		return "Thread[id=" + thread.getId() + ",name=" + thread.getName() + ",state=" + thread.getState()
				+ ",daemon=" + thread.isDaemon() + ",priority=" + thread.getPriority() + "]";
	}
}
