/*
 * Holds one shared formatter for date-times written as year-month-day hours:minutes:seconds.
 */
package org.obdeno.taurus.util;

import java.text.SimpleDateFormat;

public class DateUtil {

    public static final SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
}
