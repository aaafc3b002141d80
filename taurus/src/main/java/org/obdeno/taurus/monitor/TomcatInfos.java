/*
 * Reads the maximum size, live thread count and busy thread count of every ThreadPool MBean on the
 * platform MBean server, one object per pool, and formats each one as text.
 */
package org.obdeno.taurus.monitor;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * 容器线程池的信息，从JMX中type=ThreadPool的MBean读取
 */
public class TomcatInfos {

	private final String name;

	/**
	 * JMX attribute values are kept as plain Objects because toString only concatenates them.
	 */
	private final Object maxThreads;

	private final Object currentThreadCount;

	private final Object currentThreadsBusy;

	private TomcatInfos(MBeanServer server, ObjectName pool) throws Exception {
		name = pool.getKeyProperty("name");
		maxThreads = server.getAttribute(pool, "maxThreads");
		currentThreadCount = server.getAttribute(pool, "currentThreadCount");
		currentThreadsBusy = server.getAttribute(pool, "currentThreadsBusy");
	}

	public static List<TomcatInfos> buildTomcatInformationsList() {
		List<TomcatInfos> list = new ArrayList<TomcatInfos>();
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		try {
			// The wildcard domain matches pools in any domain, and no match gives an empty list.
			// Any JMX failure, such as a missing attribute, discards the whole list and surfaces
			// as IllegalStateException.
			for (ObjectName pool : server.queryNames(new ObjectName("*:type=ThreadPool,*"), null)) {
				list.add(new TomcatInfos(server, pool));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	@Override
	public String toString() {
		return "ThreadPool[name=" + name + ",maxThreads=" + maxThreads + ",currentThreadCount=" + currentThreadCount
				+ ",currentThreadsBusy=" + currentThreadsBusy + "]";
	}
}
