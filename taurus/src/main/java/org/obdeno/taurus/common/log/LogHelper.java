package org.obdeno.taurus.common.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志入口：每次getBuilder()得到一个新的LogBuilder，标签只属于这一条日志
 */
public class LogHelper {

    private final Logger logger;

    private LogHelper(Logger logger) {
        this.logger = logger;
    }

    public static LogHelper getLogger(Class<?> clazz) {
        return new LogHelper(LoggerFactory.getLogger(clazz));
    }

    public LogBuilder getBuilder() {
        return new LogBuilder(logger);
    }
}
