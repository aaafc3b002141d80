/*
 * Drives the Shiro setup of the running example app through a Browser helper and direct bean
 * calls. It covers which pages need login, sessions stored in Redis under a fixed key prefix,
 * SessionWatcher bindings between users, sessions and CAS tickets, the authorization cache, the
 * token, CAS ticket and form sign-ins, the older RedisSessionDAO, and the permission map built at
 * boot. Most assertions read Redis keys directly, so they depend on the session key prefix and on
 * the "CAS:SessionBinding:" ticket keys. Some tests sleep before deleting sessions so that
 * requests still finishing do not write a deleted session back.
 */
package org.obdeno.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.junit.Before;
import org.junit.Test;
import org.obdeno.example.ExampleApp.Browser;
import org.obdeno.taurus.cache.TaurusJedisCluster;
import org.obdeno.taurus.shiro.TaurusDelegatingFilterProxy;
import org.obdeno.taurus.shiro.permission.AnnotationPermissionManager;
import org.obdeno.taurus.shiro.session.RedisCacheManager;
import org.obdeno.taurus.shiro.session.RedisManager;
import org.obdeno.taurus.shiro.session.RedisSessionDAO;
import org.obdeno.taurus.shiro.session.SessionWatcher;
import org.obdeno.taurus.util.Const;
import org.obdeno.taurus.util.SpringContextHelper;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.filter.CharacterEncodingFilter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/** Shiro filters, Redis sessions, SessionWatcher and sign-in, in the running example app. */
public class SecurityTest {

    /**
     * Redis key prefix for this app's sessions; the prefix plus a session id is the key that tests
     * check for existence, TTL and deletion.
     */
    private static final String Prefix = "shiro_session:taurus-example:";
    private TaurusJedisCluster redis;

    @Before
    public void app() {
        ExampleApp.url();
        redis = SpringContextHelper.getBean(TaurusJedisCluster.class);
    }

    @Test
    public void publicPagesOpenPrivatePagesAskForLogin() throws Exception {
        Browser browser = new Browser();
        assertEquals("welcome", browser.get("/demo/welcome"));
        assertEquals("welcome", browser.get("/demo/welcome/ann"));
        // Without a session the private page answers 302, and the Location ends in /login.
        browser.get("/demo/page");
        assertEquals(302, browser.status);
        assertTrue(browser.location.endsWith("/login"));
        // An AJAX request to the same page gets a JSON body with code -1 instead of a redirect.
        JSONObject ajax = JSON.parseObject(browser.get("/demo/page", "X-Requested-With", "XMLHttpRequest"));
        assertEquals(-1, ajax.getIntValue("code"));
        // The static path is not sent to login; it answers 404.
        browser.get("/static/site.css");
        assertEquals(404, browser.status);

        // Builds a minimal web context whose only filter bean is a plain CharacterEncodingFilter,
        // to see what the proxy does when its target is not the Shiro filter.
        StaticWebApplicationContext context = new StaticWebApplicationContext();
        context.registerSingleton("plainFilter", CharacterEncodingFilter.class);
        MockServletContext servletContext = new MockServletContext();
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        TaurusDelegatingFilterProxy proxy = new TaurusDelegatingFilterProxy();
        proxy.setTargetBeanName("plainFilter");
        proxy.setServletContext(servletContext);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/demo/page");
        proxy.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
        // The Shiro "already filtered" request attribute stays unset when the proxy delegates to a
        // plain filter.
        assertNull(request.getAttribute("shiroFilter.FILTERED"));
    }

    @Test
    public void sessionsLiveInRedisUntilTheirKeyGoes() throws Exception {
        Browser browser = new Browser();
        // The session id comes back in "data"; its Redis key exists and has a positive TTL.
        String sid = JSON.parseObject(browser.get("/sso/setCasToken?token=T-1")).getString("data");
        assertTrue(redis.exists(Prefix + sid));
        assertTrue(redis.ttl(Prefix + sid) > 0);
        // A second token on the same browser keeps the same session.
        assertEquals(sid, JSON.parseObject(browser.get("/sso/setCasToken?token=T-2")).getString("data"));
        assertTrue(browser.get("/debug/getSession").contains("tgt"));

        Thread.sleep(300); // the interceptor's postHandle still touches the session after the answer is sent
        // Deleting the Redis key ends the session, so the next request is given a new id.
        redis.del(Prefix + sid);
        assertNotEquals(sid, JSON.parseObject(browser.get("/sso/setCasToken?token=T-3")).getString("data"));
    }

    @Test
    public void sessionWatcherFindsAndDeletesSessions() throws Exception {
        SessionWatcher watcher = SpringContextHelper.getBean(SessionWatcher.class);
        String uid = "u-" + System.nanoTime();
        Browser first = new Browser().login();
        Browser second = new Browser().login();
        String sid1 = first.sessionId();
        String sid2 = second.sessionId();
        // Signing in stores the session key in the binding for the stub ticket.
        assertTrue(redis.get("CAS:SessionBinding:TGT-alice-1").contains(Prefix + sid1));

        watcher.bindUserWithSession(uid, sid1);
        watcher.bindUserWithSession(uid, sid2);
        // Sessions come back in the order they were bound, so the second one is sid2.
        List<Session> sessions = watcher.getSessionsByUid(uid);
        assertEquals(2, sessions.size());
        assertEquals(sid2, sessions.get(1).getId());
        assertEquals("TGT-alice-1", watcher.getSession(sid1).getAttribute("tgt"));

        // An empty session id writes no binding for the ticket.
        watcher.bindSessionWithCasTicket("", "TGT-none");
        assertFalse(redis.exists("CAS:SessionBinding:TGT-none"));

        Thread.sleep(300); // let the requests finish with their sessions
        // Deleting by uid removes the keys of both sessions, and the first browser is then
        // redirected again.
        watcher.deleteSessionByUid(uid);
        assertFalse(redis.exists(Prefix + sid1));
        assertFalse(redis.exists(Prefix + sid2));
        first.get("/demo/page");
        assertEquals(302, first.status);

        Browser third = new Browser().login();
        Thread.sleep(300);
        // deleteSession removes a single session key by id.
        watcher.deleteSession(third.sessionId());
        assertFalse(redis.exists(Prefix + third.sessionId()));
    }

    @Test
    public void authorizationInfoIsCachedInTheSession() throws Exception {
        final String sid = new Browser().login().sessionId();
        final RedisCacheManager manager = new RedisCacheManager();
        final SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        info.addStringPermission("demo:read");
        SecurityManager securityManager = SpringContextHelper.getBean(SecurityManager.class);
        // Each Subject is built on the same session id, so the cache writes and reads below all
        // happen inside that session.
        new Subject.Builder(securityManager).sessionId(sid).buildSubject().execute(new Callable<Object>() {
            @Override
            public Object call() {
                return manager.getCache("authorization").put("alice", info);
            }
        });
        SimpleAuthorizationInfo read = (SimpleAuthorizationInfo) new Subject.Builder(securityManager).sessionId(sid)
                .buildSubject().execute(new Callable<Object>() {
                    @Override
                    public Object call() {
                        // The cache under another name sees the entry stored as "authorization",
                        // so the cache name does not separate entries within one session.
                        assertEquals(1, new RedisCacheManager().getCache("other").size());
                        return new RedisCacheManager().getCache("other").get("alice");
                    }
                });
        assertTrue(read.getStringPermissions().contains("demo:read"));

        // This realm always returns the prepared info, so only its caching is under test.
        final ExampleRealm realm = new ExampleRealm() {
            @Override
            protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
                return info;
            }
        };
        realm.setCachingEnabled(true);
        realm.setCacheManager(manager);
        new Subject.Builder(securityManager).sessionId(sid).buildSubject().execute(new Runnable() {
            @Override
            public void run() {
                JSONObject user = new JSONObject();
                user.put("id", "1");
                // The principals are the id 1L and a user object whose id is "1"; the permission
                // check caches the info as a second entry.
                realm.isPermitted(new SimplePrincipalCollection(Arrays.asList(1L, user), realm.getName()), "demo:read");
                assertEquals(2, manager.getCache("authorization").size());
                // Clearing by id 1 removes only the realm's entry; the entry stored earlier by
                // hand stays.
                realm.clearAuthorizationCache(1L);
                assertEquals(1, manager.getCache("authorization").size());
            }
        });
    }

    @Test
    public void signInByTokenBindsTheSessionAndRedirects() throws Exception {
        Browser browser = new Browser();
        // An unknown ticket gives code -1 and a description that starts with the fixed failure
        // prefix.
        JSONObject wrong = JSON.parseObject(browser.get("/sso/ajaxLoginByToken?token=TGT-nobody"));
        assertEquals(-1, wrong.getIntValue("code"));
        assertTrue(wrong.getString("desc").startsWith("登录失败,"));

        // Visiting a protected page first saves it as the page to return to.
        browser.get("/demo/page?name=saved");
        // With casHasLogin=false the browser is sent to the login URL. With true it returns to the
        // saved page and is signed in as user 2.
        browser.get("/sso/loginByToken?tgt=TGT-bob-2&casHasLogin=false&loginUrl=/login");
        assertTrue(browser.location.contains("/login"));
        browser.get("/sso/loginByToken?tgt=TGT-bob-2&casHasLogin=true&loginUrl=/login");
        assertTrue(browser.location.startsWith(ExampleApp.url() + "/demo/page?name=saved"));
        assertTrue(browser.get("/demo/page").contains("<p id=\"user\">2</p>"));
        assertTrue(redis.get("CAS:SessionBinding:TGT-bob-2").contains(Prefix + browser.sessionId()));
        // A browser that is already logged in gets "user_has_login" whatever token it sends.
        assertEquals("user_has_login", JSON.parseObject(new Browser().login().get("/sso/ajaxLoginByToken?token=x")).getString("data"));

        // A browser with no saved page lands on /demo/page after signing in.
        Browser other = new Browser();
        other.get("/sso/loginByToken?tgt=TGT-bob-2&casHasLogin=true&loginUrl=/login");
        assertTrue(other.location.contains("/demo/page"));

        // A login URL on the configured login host is followed; one on another host is replaced by
        // the default page.
        other.get("/sso/loginByToken?tgt=x&casHasLogin=false&loginUrl=http://127.0.0.1:18080/login");
        assertTrue(other.location.startsWith("http://127.0.0.1:18080/login"));
        other.get("/sso/loginByToken?tgt=x&casHasLogin=false&loginUrl=http://elsewhere.example/login");
        assertTrue(other.location.startsWith(ExampleApp.url() + "/demo/page"));
    }

    @Test
    public void casTicketLoginRedirectsAndBindsTheTgt() throws Exception {
        Browser browser = new Browser();
        String tgt = "TGT-cas-" + System.nanoTime();
        // A service ticket is exchanged, and the answer redirects to the "from" path with "from"
        // appended URL-encoded. The given TGT is bound to the new session.
        browser.get("/shiro-cas?ticket=ST-alice-1&tgt=" + tgt + "&from=/demo/page");
        assertEquals(302, browser.status);
        assertTrue(browser.location.replace(ExampleApp.url(), "").startsWith("/demo/page"));
        assertTrue(browser.location.endsWith("?from=%2Fdemo%2Fpage"));
        assertTrue(redis.get("CAS:SessionBinding:" + tgt).contains(Prefix + browser.sessionId()));
        assertTrue(browser.get("/demo/page").contains("<p id=\"user\">alice</p>"));
    }

    @Test
    public void formLoginPostsUsernameAndPasswordToTheSignInService() throws Exception {
        Browser wrong = new Browser();
        // The token call gives each browser a session before the form login.
        wrong.get("/sso/setCasToken?token=TGT-form-1");
        // A wrong password leaves the browser signed out, so the private page still redirects.
        wrong.post("/login", new String[] { "username", "bob", "password", "wrong" });
        wrong.get("/demo/page");
        assertEquals(302, wrong.status);

        Browser browser = new Browser();
        browser.get("/sso/setCasToken?token=TGT-form-2");
        // With the right password the same flow signs the browser in as user 2.
        browser.post("/login", new String[] { "username", "bob", "password", "bob123" });
        assertTrue(browser.get("/demo/page").contains("<p id=\"user\">2</p>"));
    }

    @Test
    public void olderSerializedSessionDao() throws Exception {
        // The older manager and DAO are not taken from the context; they are autowired by hand and
        // wired together here.
        RedisManager manager = new RedisManager();
        RedisSessionDAO dao = new RedisSessionDAO();
        Const.Application_context.getAutowireCapableBeanFactory().autowireBean(manager);
        Const.Application_context.getAutowireCapableBeanFactory().autowireBean(dao);
        dao.setRedisManager(manager);

        SimpleSession session = new SimpleSession();
        session.setAttribute("color", "blue");
        session.setTimeout(60000);
        Serializable sid = dao.create(session);
        assertEquals("blue", dao.readSession(sid).getAttribute("color"));
        // The stored timeout is 1800 seconds in milliseconds, not the 60000 set on the session, so
        // the DAO applies its own timeout.
        assertEquals(1800 * 1000, dao.readSession(sid).getTimeout());
        session.setAttribute("color", "red");
        dao.update(session);
        assertEquals("red", dao.readSession(sid).getAttribute("color"));
        assertTrue(redis.ttl(Prefix + sid) > 0);

        long uid = System.nanoTime();
        dao.bindUserWithSession(uid, sid.toString());
        assertEquals(1, dao.getSessionsByUid(uid).size());
        dao.bindSessionWithCasTicket(sid.toString(), "TGT-" + sid);
        // The ticket binding stores the full prefixed session key.
        assertEquals(Prefix + sid, redis.get("CAS:SessionBinding:TGT-" + sid));
        // Deleting by uid removes the session, so reading it throws UnknownSessionException and
        // its raw byte key is gone.
        dao.deleteSessionByUid(String.valueOf(uid));
        try {
            dao.readSession(sid);
            assertTrue(false);
        } catch (UnknownSessionException expected) {
            assertNull(redis.get((Prefix + sid).getBytes()));
        }
    }

    @Test
    public void requiredPermissionsAreMappedAtBoot() {
        ExampleApp.url();
        // The annotated permissions of the mapped path come back in this order; an unmapped path
        // gives null.
        assertArrayEquals(new String[] { "demo:admin", "demo:read" }, AnnotationPermissionManager.getMethodReuiredPermissions("/demo/admin"));
        assertNull(AnnotationPermissionManager.getMethodReuiredPermissions("/demo/unknown"));
    }
}
