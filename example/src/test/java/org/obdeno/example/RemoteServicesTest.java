/*
 * Checks the base-data clients for areas, English areas, apps and sensitive words against the
 * stubs, then the HTTP distributed transaction and its interceptor against the example app. Each
 * test gets its beans from SpringContextHelper after the @Before hook has called ExampleApp.url().
 * Cache-first reads are shown by writing a value into CacheService under the key a client reads,
 * and then getting that value back instead of the stub data. Commits, rollbacks and stored results
 * are checked by polling, because the test cannot assume they are visible as soon as the call
 * returns.
 */
package org.obdeno.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.obdeno.example.model.DemoUser;
import org.obdeno.example.service.DemoTxService;
import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.common.BusinessException;
import org.obdeno.taurus.service.basedata.AppService;
import org.obdeno.taurus.service.basedata.BaseDataEnService;
import org.obdeno.taurus.service.basedata.BaseDataService;
import org.obdeno.taurus.service.basedata.SensitiveWordService;
import org.obdeno.taurus.service.basedata.model.BaseAreaEn;
import org.obdeno.taurus.system.SystemManager;
import org.obdeno.taurus.tranction.dist.DisHttpTransactionManager;
import org.obdeno.taurus.tranction.dist.ServiceResult;
import org.obdeno.taurus.tranction.dist.TrancInterceptor;
import org.obdeno.taurus.util.Const;
import org.obdeno.taurus.util.ObjectUtil;
import org.obdeno.taurus.util.SpringContextHelper;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.transaction.annotation.AnnotationTransactionAttributeSource;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Base-data clients against the stubs, and the distributed transaction against the example app. */
public class RemoteServicesTest {

    /**
     * Shared by the tests; it is looked up again before each one so that they can seed and clear
     * cache keys.
     */
    private CacheService cache;

    @Before
    public void app() {
        // The returned URL is not used here; the call happens before any bean lookup.
        ExampleApp.url();
        cache = SpringContextHelper.getBean(CacheService.class);
    }

    @Test
    public void areasAreFilteredAndFullListsAndItemsComeFromTheCacheFirst() {
        BaseDataService areas = SpringContextHelper.getBean(BaseDataService.class);
        // A filtered query; with these arguments the stub data gives exactly two areas.
        JSONArray jiangsu = areas.getBaseAreaList(null, null, "2", "320000");
        assertEquals(2, jiangsu.size());
        // Results come back sorted by pinyin, so the first entry and the third entry are fixed.
        JSONArray byPinyin = areas.getBaseAreaListOrderByPinyin(null, null, null, "0");
        assertEquals("beijing", byPinyin.getJSONObject(0).getString("pinyin"));
        assertEquals("shanghai", byPinyin.getJSONObject(2).getString("pinyin"));
        // Only a fragment of the pinyin is passed, and the lookup still finds the city.
        assertEquals("南京市", areas.getAreaByPinyin("nan", "2").getJSONObject(0).getString("areaName"));
        assertEquals("北京市", areas.getBaseArea(110000L).getString("areaName"));

        // With the list key removed, the client fetches the full list from the stubs, which hold
        // five areas.
        cache.del("", BaseDataService.BASEAREA_LIST_KEY);
        assertEquals(5, areas.getBaseAreaList().size());
        // After a one-element list is seeded under the same key, the size drops to 1, which shows
        // the cache is read before the stub.
        cache.set("", BaseDataService.BASEAREA_LIST_KEY, "[{\"areaCode\":1}]", 60);
        cache.set("", "basearea:42", "{\"areaName\":\"cached\"}", 60);
        assertEquals(1, areas.getBaseAreaList().size());
        assertEquals("cached", areas.getBaseArea(42L).getString("areaName"));
        // Removes the seeded list so other tests get the stub data again.
        cache.del("", BaseDataService.BASEAREA_LIST_KEY);
    }

    @Test
    public void englishAreasAndApps() {
        BaseDataEnService areas = SpringContextHelper.getBean(BaseDataEnService.class);
        assertEquals("Paris", areas.getBaseAreaEnList(null, null, "2", null).getJSONObject(0).getString("areaName"));
        // The extra argument narrows the English areas to two.
        assertEquals(2, areas.getBaseAreaEnList(null, null, null, null, null, "33").size());
        BaseAreaEn china = new BaseAreaEn();
        china.setZhName("中国");
        // A query by example that sets only the Chinese name finds the matching country.
        assertEquals("CN", areas.getBaseAreaEnList(china).getJSONObject(0).getString("shortName"));
        assertEquals("France", areas.getBaseAreaEn(200L).getString("areaName"));
        assertEquals(3, areas.getBaseAreaEnList().size());
        // The key pattern is "basearea_en:" plus the id that getBaseAreaEnByName receives.
        cache.set("", "basearea_en:7", "{\"areaName\":\"cached\"}", 60);
        assertEquals("cached", areas.getBaseAreaEnByName(7L).getString("areaName"));

        AppService apps = SpringContextHelper.getBean(AppService.class);
        // The list key is cleared so the count of 2 comes from the stub and not from a leftover
        // cached list.
        cache.del("", AppService.LIST_KEY);
        assertEquals(2, apps.getAppList().size());
        assertEquals("billing", apps.getApp(2L).getString("code"));
        // An id seeded as "app:3" is served from the cache.
        cache.set("", "app:3", "{\"code\":\"cached\"}", 60);
        assertEquals("cached", apps.getApp(3L).getString("code"));
    }

    @Test
    public void sensitiveWordsFoundInTheSentence() {
        SensitiveWordService words = SpringContextHelper.getBean(SensitiveWordService.class);
        // Words come back in the order they appear in the sentence. The "news" category does not
        // include the second word, so it returns only the first.
        assertEquals(Arrays.asList("赌博", "fake"), words.hasSensitiveWord("no 赌博 and no fake goods", "shop"));
        assertEquals(Arrays.asList("赌博"), words.hasSensitiveWord("no 赌博 and no fake goods", "news"));
        // An empty sentence gives an empty list, not null.
        assertTrue(words.hasSensitiveWord("", "shop").isEmpty());
    }

    /**
     * Polls the base service for a user with this name up to 100 times, 20 ms apart, which is
     * about two seconds. It returns null if the row never appears, so a null check always waits
     * the full time.
     */
    private static DemoUser registered(String name) throws InterruptedException {
        DemoUser example = new DemoUser(name, null, null);
        DemoUser user = null;
        for (int i = 0; i < 100 && user == null; i++) {
            user = (DemoUser) SystemManager.getBaseService().getByExample(example);
            Thread.sleep(20);
        }
        return user;
    }

    @Test
    public void distributedTransactionCommitsOrRollsBack() throws Exception {
        String url = ExampleApp.url() + "/demo/register";
        // A nanoTime suffix keeps the user names unique, so rows left by earlier runs cannot
        // match.
        String run = String.valueOf(System.nanoTime());
        DisHttpTransactionManager tx = DisHttpTransactionManager.start();
        JSONObject params = new JSONObject();
        params.put("userName", "tx-a-" + run);
        // Each call returns the controller's reply at once; the rows only become visible after
        // commit().
        assertEquals("registered tx-a-" + run, tx.call(url, params));
        params.put("userName", "tx-b-" + run);
        assertEquals("registered tx-b-" + run, tx.call(url, params));
        tx.commit();
        // Both committed rows are found with age 0.
        assertEquals(Integer.valueOf(0), registered("tx-a-" + run).getAge());
        assertEquals(Integer.valueOf(0), registered("tx-b-" + run).getAge());

        DisHttpTransactionManager undone = DisHttpTransactionManager.start();
        params.put("userName", "tx-c-" + run);
        undone.call(url, params);
        undone.rollback();
        // Pauses before polling for a row that must not exist, so that a row not yet rolled back
        // is not found by mistake.
        Thread.sleep(300);
        assertNull(registered("tx-c-" + run));

        params.put("userName", "refused-" + run);
        try {
            // Names starting with "refused-" make the remote call fail, and the manager turns that
            // into a BusinessException with its fixed message.
            DisHttpTransactionManager.start().call(url, params);
            fail();
        } catch (BusinessException e) {
            assertEquals("服务调用失败", e.getMessage());
        }

        // The DataSourceTransactionManager has no data source, so the proxied register cannot open
        // a transaction. It then returns "" and the failure is recorded under the call id.
        TrancInterceptor noDataSource = new TrancInterceptor();
        noDataSource.setTransactionManager(new DataSourceTransactionManager());
        noDataSource.setTransactionAttributeSource(new AnnotationTransactionAttributeSource());
        ProxyFactory factory = new ProxyFactory(new DemoTxService());
        factory.addAdvice(noDataSource);
        // Sets the call id on the current thread; it is reset to null right after so that later
        // code on this thread does not join the call.
        TrancInterceptor.setCallId("nostart-" + run);
        assertEquals("", ((DemoTxService) factory.getProxy()).register("tx-d-" + run));
        TrancInterceptor.setCallId(null);
        byte[] result = null;
        // The result is written to the "transactions" cache region by call id. It is polled up to
        // 100 times, 20 ms apart, and then deserialized to a ServiceResult.
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(20);
            result = cache.getData("transactions", "nostart-" + run);
        }
        assertFalse(((ServiceResult) ObjectUtil.getObjectFromBytes(result)).isSuccess());
    }

    /** One pooled thread serves a request of a distributed call, then a plain one. */
    @Test
    public void aRequestWithoutCallIdRunsALocalTransaction() throws Exception {
        String name = "local-" + System.nanoTime();
        // The handler mapping is taken from the web context by its class name, so the real
        // interceptor chain for the path can be run by hand.
        HandlerMapping mapping = (HandlerMapping) Const.Web_Application_context.getBean(RequestMappingHandlerMapping.class.getName());
        // The first pass carries a callId and the second does not. Both run on the same thread, so
        // the second pass shows that nothing from the first is left behind.
        for (String callId : new String[] { "call-" + name, null }) {
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/demo/register");
            if (callId != null) {
                request.setParameter("callId", callId);
            }
            MockHttpServletResponse response = new MockHttpServletResponse();
            HandlerExecutionChain chain = mapping.getHandler(request);
            for (HandlerInterceptor interceptor : chain.getInterceptors()) {
                // Only the interceptors are run; the handler itself is never invoked.
                interceptor.preHandle(request, response, chain.getHandler());
            }
            // Only on the plain pass is register called directly, and its row must be committed
            // locally without any commit from outside.
            if (callId == null) {
                assertEquals("registered " + name, SpringContextHelper.getBean(DemoTxService.class).register(name));
                assertEquals(Integer.valueOf(0), registered(name).getAge());
            }
            for (HandlerInterceptor interceptor : chain.getInterceptors()) {
                // postHandle is given a null ModelAndView; it runs so that the interceptors end
                // the pass as a real request would.
                interceptor.postHandle(request, response, chain.getHandler(), null);
            }
        }
    }
}
