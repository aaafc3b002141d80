/*
 * Reports whether the running JVM was started with a JDWP debugging agent, by scanning its startup
 * arguments for the usual flags.
 */
package org.obdeno.taurus.util;

import java.lang.management.ManagementFactory;

public class JVMUtil {

    /**
     * JVM是否以调试方式启动（带jdwp代理）
     */
    public static boolean isDebug() {
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (arg.startsWith("-agentlib:jdwp") || arg.startsWith("-Xrunjdwp") || arg.equals("-Xdebug")) {
                return true;
            }
        }
        return false;
    }
}
