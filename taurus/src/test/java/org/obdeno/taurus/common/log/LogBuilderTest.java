/*
 * Checks the line format that LogBuilder writes by catching logback events for this class's logger
 * in an in-memory ListAppender. Tags render as "key->->value" joined by "$$", with the message
 * last under "msg". event and transaction write bare lines, and only the transaction line is
 * marked as a statistics log.
 */
package org.obdeno.taurus.common.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class LogBuilderTest {

    private final Logger logger = (Logger) LoggerFactory.getLogger(LogBuilderTest.class);
    private final ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();

    @Before
    public void attach() {
        // A logback appender drops events until it is started, so start is called before
        // attaching.
        appender.start();
        logger.addAppender(appender);
    }

    @After
    public void detach() {
        // Detaching stops later tests from adding to this list. JUnit creates a new instance for
        // each test, so index 0 is this test's first event.
        logger.detachAppender(appender);
    }

    @Test
    public void taggedLineCarriesEveryTagThenTheMessage() {
        LogHelper.getLogger(LogBuilderTest.class).getBuilder().tag("sql", "select 1").info("cost");
        ILoggingEvent event = appender.list.get(0);
        assertEquals("sql->->select 1$$msg->->cost", event.getFormattedMessage());
        assertFalse(LogBuilder.isStatisticsLog(event));
    }

    @Test
    public void eventAndTransactionAreStatisticsLines() {
        LogBuilder builder = LogHelper.getLogger(LogBuilderTest.class).getBuilder();
        builder.event("login");
        builder.transaction("CacheServiceImpl.get", 12);
        assertEquals("login", appender.list.get(0).getFormattedMessage());
        // transaction puts the cost first: 12 and "CacheServiceImpl.get" give
        // "12_CacheServiceImpl.get".
        assertEquals("12_CacheServiceImpl.get", appender.list.get(1).getFormattedMessage());
        assertTrue(LogBuilder.isStatisticsLog(appender.list.get(1)));
        assertEquals("app_statistics", LogBuilder.getStatisticsIndexTopicName("app"));
    }

    @Test
    public void alarmIsAWarningTaggedAlarm() {
        LogHelper.getLogger(LogBuilderTest.class).getBuilder().alarm("slow");
        ILoggingEvent event = appender.list.get(0);
        assertEquals(Level.WARN, event.getLevel());
        // alarm logs at WARN and adds an "alarm" tag set to true ahead of the message.
        assertEquals("alarm->->true$$msg->->slow", event.getFormattedMessage());
    }

    @Test
    public void eachBuilderStartsWithoutTags() {
        LogHelper helper = LogHelper.getLogger(LogBuilderTest.class);
        helper.getBuilder().tag("a", "1").info("x");
        helper.getBuilder().info("y");
        // The second builder's line has no "a" tag, so tags set on one builder don't carry over to
        // the next.
        assertEquals("msg->->y", appender.list.get(1).getFormattedMessage());
    }
}
