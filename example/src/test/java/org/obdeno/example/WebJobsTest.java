/*
 * Exercises the web features of the running example app: log interception, logger levels, scripts,
 * call statistics, view models and CSRF tokens, token limits, slow-request alarms, HTML escaping,
 * image codes, scheduled jobs and calls to services by their mappings. A ListAppender is attached
 * to the root logback logger before each test and detached after it, so assertions can search
 * everything logged during that test. Polling loops wait for work done on other threads, such as
 * alarms and job callbacks.
 */
package org.obdeno.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.obdeno.example.ExampleApp.Browser;
import org.obdeno.example.service.DemoUserService;
import org.obdeno.taurus.aop.interceptor.LombokInterceptor;
import org.obdeno.taurus.aop.interceptor.ModelAndViewInterceptor;
import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.common.BusinessException;
import org.obdeno.taurus.util.SpringContextHelper;
import org.obdeno.taurus.web.auth.ImageCodeService;
import org.obdeno.taurus.web.monitor.TimeoutMonitor;
import org.obdeno.taurus.web.weservice.ServiceProxy;
import org.obdeno.taurus.web.weservice.WeService;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.InternalResourceView;
import org.springframework.web.servlet.view.RedirectView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/** The web jobs, each in the running example app. */
public class WebJobsTest {

    private final Logger root = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
    /**
     * Collects every event logged through the root logger while a test runs; detach() removes it
     * so events do not build up across tests.
     */
    private final ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();

    @Before
    public void attach() {
        ExampleApp.url();
        appender.start();
        root.addAppender(appender);
    }

    @After
    public void detach() {
        root.detachAppender(appender);
    }

    private String logged() {
        StringBuilder sb = new StringBuilder();
        // Copies the events to an array first, so that events added by other threads during the
        // loop do not break it.
        for (ILoggingEvent event : appender.list.toArray(new ILoggingEvent[0])) {
            sb.append(event.getFormattedMessage()).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void logAnnotatedMethodsAreLoggedWithTheirArguments() {
        DemoUserService service = SpringContextHelper.getBean(DemoUserService.class);
        // Its toString throws, so the log can only show the argument through its fields, which is
        // where "size=3" comes from.
        Object unprintable = new Object() {
            int size = 3;

            @Override
            public String toString() {
                throw new IllegalStateException("no text");
            }
        };
        assertEquals("hello ann", service.greet("ann", unprintable));
        String log = logged();
        assertTrue(log.contains("开始方法调用,method=greet参数0=[ann]"));
        assertTrue(log.contains("size=3"));
        assertTrue(log.contains("结束方法调用,method=greet"));
    }

    @Test
    public void loggerLevelsAreListedAndSet() throws Exception {
        Browser browser = new Browser().login();
        // Sets a level, then checks that the listing reports the same name and level. Missing
        // parameters are answered with plain messages.
        assertEquals("success", browser.get("/config/logger/set?name=org.obdeno.example.job&level=DEBUG"));
        JSONArray loggers = JSON.parseArray(browser.get("/config/logger/list"));
        boolean found = false;
        for (int i = 0; i < loggers.size(); i++) {
            JSONObject logger = loggers.getJSONObject(i);
            found |= logger.getString("name").equals("org.obdeno.example.job") && logger.getString("level").equals("DEBUG");
        }
        assertTrue(found);
        assertEquals("logger name is required", browser.get("/config/logger/set?level=INFO"));
        assertEquals("logger level is required", browser.get("/config/logger/set?name=x"));
    }

    @Test
    public void scriptsRunAndRunBeforeTheirCaller() throws Exception {
        Browser browser = new Browser().login();
        // "1+2" is URL-encoded as %2B and evaluates to 3; a script naming java.io.File is refused
        // with 500.
        assertEquals("3", browser.get("/config/scripts/run?scripts=1%2B2"));
        browser.get("/config/scripts/run?scripts=java.io.File");
        assertEquals(500, browser.status);

        // Attaches a script to a logger and method name; beforeCall for that pair runs it, and the
        // script sets a system property.
        browser.get("/config/scripts/set?logger=org.obdeno.Report&method=build&scripts="
                + "java.lang.System.setProperty('taurus.script','ran')");
        LombokInterceptor.beforeCall("org.obdeno.Report", "build", System.currentTimeMillis());
        assertEquals("ran", System.getProperty("taurus.script"));
        browser.get("/config/scripts/set?logger=org.obdeno.Report&method=build&scripts=java.io.File");
        // With a refused script, beforeCall must still return without throwing.
        LombokInterceptor.beforeCall("org.obdeno.Report", "build", System.currentTimeMillis());
    }

    @Test
    public void statisticsCountTheCallsOfStatisticClasses() throws Exception {
        Browser browser = new Browser().login();
        CacheService cache = SpringContextHelper.getBean(CacheService.class);
        // Seeds the key that the counted calls read.
        cache.set("stat", "k", "v", 60);
        long before = count(browser, "org.obdeno.taurus.cache.CacheServiceImpl.getString");
        cache.getString("stat", "k");
        cache.getString("stat", "k");
        // Two reads raise the listed call count by exactly 2.
        assertEquals(before + 2, count(browser, "org.obdeno.taurus.cache.CacheServiceImpl.getString"));
        assertTrue(logged().contains("_org.obdeno.taurus.cache.CacheServiceImpl.getString"));
    }

    /**
     * Returns 0 for a name not yet listed, so the first count works before any call. It also
     * checks that the longest single cost never exceeds the total cost.
     */
    private static long count(Browser browser, String name) throws Exception {
        JSONArray apis = JSON.parseArray(browser.get("/config/api/list"));
        for (int i = 0; i < apis.size(); i++) {
            if (apis.getJSONObject(i).getString("name").equals(name)) {
                JSONObject api = apis.getJSONObject(i);
                assertTrue(api.getLongValue("longestCost") <= api.getLongValue("totalCost"));
                return api.getLongValue("callCount");
            }
        }
        return 0;
    }

    @Test
    public void pagesGetTheModelAndPostsNeedTheirToken() throws Exception {
        Browser browser = new Browser().login();
        String page = browser.get("/demo/page?name=ann");
        assertTrue(page.contains("<p id=\"cas\">http://127.0.0.1:18080</p>"));
        assertTrue(page.contains("<p id=\"user\">1</p>"));
        // The version paragraph must not be empty.
        assertFalse(page.contains("<p id=\"version\"></p>"));
        // Pulls the CSRF token and the session id out of the rendered page with regular
        // expressions.
        String token = page.replaceAll("(?s).*<p id=\"csrf\">([^<]+)</p>.*", "$1");
        String sessionId = page.replaceAll("(?s).*<p id=\"session\">([^<]+)</p>.*", "$1");
        assertNotEquals("", sessionId);
        String referer = ExampleApp.url() + "/demo/page";

        JSONObject saved = JSON.parseObject(browser.post("/demo/save", new String[] { "text", "x", "csrfToken", token }, "Referer", referer));
        assertEquals("saved", saved.getString("desc"));
        // Error ids: -201 for a missing token, -202 for a forged token, -204 for a Referer that is
        // not a URL.
        assertEquals("-201", JSON.parseObject(browser.post("/demo/save", new String[] { "text", "x" }, "Referer", referer)).getString("errorId"));
        assertEquals("-202", JSON.parseObject(browser.post("/demo/save", new String[] { "csrfToken", "forged" }, "Referer", referer)).getString("errorId"));
        assertEquals("-204", JSON.parseObject(browser.post("/demo/save", new String[] { "csrfToken", token }, "Referer", "not a url")).getString("errorId"));

        ModelAndViewInterceptor interceptor = new ModelAndViewInterceptor();
        ModelAndView view = new ModelAndView(new InternalResourceView("/x.vm"));
        // A view that renders gets "ServiceName" in its model; a redirect view does not.
        interceptor.postHandle(new MockHttpServletRequest(), new MockHttpServletResponse(), null, view);
        assertTrue(view.getModel().containsKey("ServiceName"));
        ModelAndView redirect = new ModelAndView(new RedirectView("/x"));
        interceptor.postHandle(new MockHttpServletRequest(), new MockHttpServletResponse(), null, redirect);
        assertFalse(redirect.getModel().containsKey("ServiceName"));
    }

    @Test
    public void tokensAreMadeAtMostTenASecond() throws Exception {
        Browser browser = new Browser().login();
        boolean refused = false;
        // Each request uses a new path; within 30 requests at least one must be answered -203.
        for (int n = 0; n < 30 && !refused; n++) {
            refused = browser.get("/demo/page/" + n).contains("-203");
        }
        assertTrue(refused);
    }

    @Test
    public void slowRequestsAreReportedAsAlarms() throws Exception {
        // A request that takes 3.5 seconds must raise an alarm. The log is polled up to 30 times,
        // 100 ms apart.
        new Browser().login().get("/demo/slow?millis=3500");
        for (int i = 0; i < 30 && !logged().contains("alarm->->true$$msg->->"); i++) {
            Thread.sleep(100);
        }
        String log = logged();
        assertTrue(log.contains("alarm->->true$$msg->->"));
        assertTrue(log.contains("\"url\":\"/demo/slow\""));

        TimeoutMonitor monitor = new TimeoutMonitor();
        // Interrupting a monitor leaves its thread not alive within three seconds.
        monitor.interrupt();
        monitor.join(3000);
        assertFalse(monitor.isAlive());
    }

    @Test
    public void htmlIsEscapedInJsonAndOnDemandInViews() throws Exception {
        Browser browser = new Browser().login();
        // JSON answers escape HTML; views leave it raw unless escape=true, and the raw paragraph
        // is never escaped.
        assertEquals("&lt;b&gt;hi&lt;/b&gt;", JSON.parseObject(browser.get("/demo/echo?text=%3Cb%3Ehi%3C/b%3E")).getString("data"));
        String plain = browser.get("/demo/page?name=%3Cb%3Ehi%3C/b%3E");
        assertTrue(plain.contains("<p id=\"name\"><b>hi</b></p>"));
        String escaped = browser.get("/demo/page?escape=true&name=%3Cb%3Ehi%3C/b%3E");
        assertTrue(escaped.contains("<p id=\"name\">&lt;b&gt;hi&lt;/b&gt;</p>"));
        assertTrue(escaped.contains("<p id=\"raw\"><b>hi</b></p>"));
    }

    @Test
    public void imageCodesAreServedKeptAndPassOnce() throws Exception {
        Browser browser = new Browser();
        // The image bytes must decode as an image.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(browser.bytes("/imagecode/get?id=img1")));
        assertNotNull(image);
        // Reading the code needs a login; without one it redirects.
        browser.get("/imagecode/getVerifyCode?id=img1");
        assertEquals(302, browser.status);
        String code = browser.login().get("/imagecode/getVerifyCode?id=img1");
        assertEquals(4, code.length());
        ImageCodeService service = SpringContextHelper.getBean(ImageCodeService.class);
        // A wrong guess fails and does not use up the code. The lower-case code then passes once,
        // and the same code fails after that.
        assertFalse(service.vertify("img1", "wrong"));
        assertTrue(service.vertify("img1", code.toLowerCase()));
        assertFalse(service.vertify("img1", code));
        assertEquals("id can not be null", browser.get("/imagecode/getVerifyCode"));
    }

    @Test
    public void scheduledJobsRunAndCallTheSchedulerBack() throws Exception {
        Browser browser = new Browser();
        int before = DemoJob.cleanups.get();
        // The cleanup job runs at once and raises its counter by one.
        browser.get("/schedule/executeJob?taskName=cleanup&logId=101");
        assertEquals(before + 1, DemoJob.cleanups.get());
        browser.get("/schedule/executeJob?taskName=report&logId=102");
        browser.get("/schedule/executeJob?taskName=nothing&logId=103");
        // Each job reports back to the stub scheduler; the callbacks are matched by logId to a
        // success text, an error prefix, or a not-found text.
        JSONArray callbacks = JSON.parseArray(browser.get(ExampleApp.Stubs + "/log/list"));
        assertEquals("执行成功", desc(callbacks, "101"));
        assertTrue(desc(callbacks, "102").startsWith("执行任务出错["));
        assertEquals("未找到要执行的任务", desc(callbacks, "103"));
    }

    /**
     * Returns null when no callback has the logId.
     */
    private static String desc(JSONArray callbacks, String logId) {
        for (int i = 0; i < callbacks.size(); i++) {
            if (logId.equals(callbacks.getJSONObject(i).getString("logId"))) {
                return callbacks.getJSONObject(i).getString("desc");
            }
        }
        return null;
    }

    /**
     * An interface whose methods carry request mappings, for ServiceProxy.
     */
    @RequestMapping("/demo")
    public interface GreetClient {
        @RequestMapping("/greet")
        String greet(String name);
    }

    /**
     * A class with one mapped method and one unmapped method, for WeService.
     */
    @RequestMapping("/demo")
    public static class GreetService {
        @RequestMapping("/greet")
        public String greet(String name) {
            return null;
        }

        public String unmapped(String name) {
            return null;
        }
    }

    /**
     * Has no mapping at all, so calling through a proxy fails.
     */
    public interface Unmapped {
        String greet(String name);
    }

    @Test
    public void otherServicesAreCalledByTheirMappings() {
        assertEquals("hello ann", ServiceProxy.newProxy(GreetClient.class).greet("ann"));
        assertEquals("hello bob", WeService.get(GreetService.class).greet("bob"));
        GreetService proxy = WeService.get(GreetService.class);
        // hashCode and toString are answered by the proxy itself and are not sent as remote calls.
        assertEquals(proxy.hashCode(), proxy.hashCode());
        assertTrue(proxy.toString().contains("GreetService"));
        try {
            // A method without a mapping throws a BusinessException whose message ends with the
            // method name and a fixed suffix.
            WeService.get(GreetService.class).unmapped("x");
            fail();
        } catch (BusinessException e) {
            assertTrue(e.getMessage().endsWith("unmapped没有RequestMapping注解"));
        }
        try {
            ServiceProxy.newProxy(Unmapped.class).greet("x");
            fail();
        } catch (BusinessException e) {
            assertTrue(e.getMessage().endsWith("Unmapped没有RequestMapping注解"));
        }
    }
}
