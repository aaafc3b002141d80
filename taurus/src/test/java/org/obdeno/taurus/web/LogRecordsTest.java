/*
 * Tests that capture every message sent to the logback root logger in a list appender, attached
 * before each test and detached after, then assert on the joined message text. One test drives the
 * BI, email-link and error-report loggers with a mock request and checks what their records
 * contain. Another checks that the monitor logs the process id and the current thread. The last
 * flips the Swagger config's switch and selector by reflection and checks whether the built
 * selector accepts a proxy handler.
 */
package org.obdeno.taurus.web;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.obdeno.taurus.monitor.MonitorService;
import org.obdeno.taurus.system.SystemManager;
import org.obdeno.taurus.web.doc.SwaggerApiSelector;
import org.obdeno.taurus.web.doc.SwaggerWebAppConfig;
import org.obdeno.taurus.web.exception.ErrorReportAgent;
import org.obdeno.taurus.util.ReflectHelper;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.servlet.mvc.condition.PatternsRequestCondition;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.google.common.base.Optional;

import springfox.documentation.RequestHandler;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.spring.web.plugins.ApiSelectorBuilder;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.spi.service.contexts.ApiSelector;

/** Log records of BI, error reports, email links and the start-up monitor; the Swagger switch. */
public class LogRecordsTest {

    /**
     * The cast to the logback logger exposes addAppender; it throws ClassCastException if slf4j is
     * bound to another backend.
     */
    private final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    private final ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();

    @Before
    public void attach() {
        // An appender that has not been started drops every event, so start comes before
        // attaching.
        appender.start();
        root.addAppender(appender);
    }

    @After
    public void detach() {
        // The root logger outlives the test, so detaching keeps this appender from collecting
        // records from later tests.
        root.detachAppender(appender);
    }

    /**
     * Only formatted messages are joined, so asserted text must be in the message itself, not in
     * the level, logger name or an attached throwable.
     */
    private String logged() {
        StringBuilder sb = new StringBuilder();
        for (ILoggingEvent event : appender.list) {
            sb.append(event.getFormattedMessage()).append('\n');
        }
        return sb.toString();
    }

    private static MockHttpServletRequest request() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders/list");
        request.setParameter("page", "2");
        request.addHeader("X-Forwarded-For", "10.1.2.3, 10.0.0.1");
        request.getSession().setAttribute("user", "alice");
        return request;
    }

    @Test
    public void requestRecordsCarryTheRequestData() {
        BIUtils.logRequestInfo(request());
        EmailLinkUtils.logEmailLinkClick(request(), "http://x/confirm", "shop", "a@b.c", 7L);
        UUID id = UUID.randomUUID();
        ErrorReportAgent.report(id, request(), new IllegalStateException("boom"));
        String log = logged();
        assertTrue(log.contains("bi-action-type->->userRequest"));
        assertTrue(log.contains("\"url\":\"/orders/list\""));
        assertTrue(log.contains("\"userIp\":\"10.1.2.3\""));
        // The parameter map is expected already escaped inside another JSON string, so each quote
        // appears as backslash-quote: \"page\":[\"2\"].
        assertTrue(log.contains("\\\"page\\\":[\\\"2\\\"]"));
        assertTrue(log.contains("bi-action-type->->emailLinkClick"));
        // The key is asserted exactly as the email-link record spells it.
        assertTrue(log.contains("\"clienIP\":\"10.1.2.3\""));
        assertTrue(log.contains("errorId->->" + id));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        assertTrue(log.contains("alice"));
    }

    @Test
    public void monitorLogsThePidAndTheThreads() {
        new MonitorService().monitor();
        String log = logged();
        // The runtime name has the form pid@host, so the part before '@' is the process id.
        assertTrue(log.contains("PID[" + ManagementFactory.getRuntimeMXBean().getName().split("@")[0] + "]"));
        assertTrue(log.contains("name=" + Thread.currentThread().getName()));
    }

    @Test
    public void swaggerSwitchSelectsAllOrNoHandlers() throws Exception {
        new SystemManager();
        // The proxy reports this test class as the declaring class, so its package is
        // org.obdeno.taurus.web. Its patterns are /orders, every boolean method returns false, and
        // every other method returns Optional.absent().
        RequestHandler handler = (RequestHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { RequestHandler.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("declaringClass")) {
                            return LogRecordsTest.class;
                        }
                        if (method.getReturnType() == PatternsRequestCondition.class) {
                            return new PatternsRequestCondition("/orders");
                        }
                        return method.getReturnType() == boolean.class ? false : Optional.absent();
                    }
                });
        SwaggerWebAppConfig config = new SwaggerWebAppConfig();
        // The switch is a private field set by reflection, and api() is called again after each
        // change so that a new Docket picks it up.
        ReflectHelper.setValueByFieldName(config, "swaggerEnable", true);
        ApiSelector all = (ApiSelector) ReflectHelper.getValueByFieldName(config.api(), "apiSelector");
        assertTrue(all.getRequestHandlerSelector().apply(handler));
        // With the switch off, even a handler the all-handlers selector took must be rejected.
        ReflectHelper.setValueByFieldName(config, "swaggerEnable", false);
        ApiSelector none = (ApiSelector) ReflectHelper.getValueByFieldName(config.api(), "apiSelector");
        assertFalse(none.getRequestHandlerSelector().apply(handler));

        ReflectHelper.setValueByFieldName(config, "swaggerEnable", true);
        // This selector keeps only handlers under org.obdeno.other, so the proxy from
        // org.obdeno.taurus.web fails even though the switch is on.
        ReflectHelper.setValueByFieldName(config, "swaggerApiSelector", new SwaggerApiSelector() {
            @Override
            public Docket process(ApiSelectorBuilder asb) {
                return asb.apis(RequestHandlerSelectors.basePackage("org.obdeno.other")).build();
            }
        });
        ApiSelector selected = (ApiSelector) ReflectHelper.getValueByFieldName(config.api(), "apiSelector");
        assertFalse(selected.getRequestHandlerSelector().apply(handler));
    }
}
