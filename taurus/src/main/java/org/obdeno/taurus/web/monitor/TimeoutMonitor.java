/*
 * A background thread, started by its own constructor, that once a second drains every expired
 * entry from a shared static DelayQueue and logs each one as a JSON alarm. Callers register a
 * RequestMonitorInfo with add and may withdraw it with remove before its delay runs out, in which
 * case it is never reported.
 */
package org.obdeno.taurus.web.monitor;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.DelayQueue;

import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.system.SystemManager;
import org.obdeno.taurus.web.model.RequestMonitorInfo;

public class TimeoutMonitor extends Thread {
	protected static final LogHelper Logger = LogHelper.getLogger(TimeoutMonitor.class);

	/**
	 * Starting here means every new instance is a running thread, and several instances would all
	 * drain the same static queue.
	 */
	public TimeoutMonitor() {
		start();
	}

	private static DelayQueue<RequestMonitorInfo> queue = new DelayQueue<RequestMonitorInfo>();

	public static void add(RequestMonitorInfo info) {
		queue.offer(info);// 添加元素
	}

	public static void remove(RequestMonitorInfo info) {
		queue.remove(info);
	}

	public void run() {
		while (true) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				// 应用停止时中断, 线程结束
				return;
			}
			long now = System.currentTimeMillis();
			// The heartbeat is logged only when the epoch second is a whole multiple of 3600, such
			// as 7200; because each loop takes slightly more than a second, some hours may be
			// missed.
			if (now / 1000 % 3600 == 0) {
				Logger.getBuilder().info("TimeoutMonitor working...");
			}

			List<RequestMonitorInfo> list = new ArrayList<RequestMonitorInfo>();
			RequestMonitorInfo info = null;
			// DelayQueue.poll returns only entries whose delay has elapsed, so requests still
			// inside their time limit stay queued.
			while ((info = queue.poll()) != null) {
				list.add(info);
			}
			report(list);

			if (now / 1000 % 3600 == 0) {
				Logger.getBuilder().info("TimeoutMonitor finshed...");
			}
			list.clear();
		}
	}

	private void report(List<RequestMonitorInfo> list) {
		for (RequestMonitorInfo info : list) {
			JSONObject jobj = new JSONObject();
			jobj.put("userIp", info.getUserIp());
			jobj.put("url", info.getUrl());
			jobj.put("startTime", info.getStartTime());
			jobj.put("thread-uuid", info.getUuid());
			jobj.put("appName", SystemManager.getAppName());
			// Carries the request's parameter map as given, so each alarm holds the full request
			// input.
			jobj.put("params", info.getParamMap());
			Logger.getBuilder().alarm(jobj.toJSONString());
		}
	}
}
