/*
 * At startup, logs the JVM process id and then each entry of the thread and Tomcat information
 * lists, under banner lines; it keeps no state.
 */
package org.obdeno.taurus.monitor;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MonitorService {

	private final Logger logger = LoggerFactory.getLogger(MonitorService.class);
	
	/**
	 * The container calls this once after the bean is constructed, so an exception thrown here
	 * makes creation of the bean fail.
	 */
	@PostConstruct
	public void monitor() {
		logger.info("##############PID INFO##################");
		logger.info("PID[{}]", PID.getPID());
		logger.info("##############Thread INFO##################");
		List<ThreadInfos> threadInfos = ThreadInfos.buildThreadInformationsList();
		for (ThreadInfos threadInfo : threadInfos) {
			logger.info(threadInfo.toString());
		}
		logger.info("##############Thread INFO##################");
		List<TomcatInfos> tomcatInformations = TomcatInfos.buildTomcatInformationsList();
		for (TomcatInfos tomcatInformation : tomcatInformations) {
			logger.info(tomcatInformation.toString());
		}
	}
}
