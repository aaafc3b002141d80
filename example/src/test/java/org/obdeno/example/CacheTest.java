/*
 * Exercises the cache layer against a live Redis cluster that ExampleApp starts. It covers plain
 * values with loaders, key scans across nodes, hashes, expiry and publish, method-level caching on
 * DemoCalculator and DemoUserService, and entity lists built from the database. Every key carries
 * the run suffix, so repeated runs never see earlier keys. Counter checks compare against a value
 * read first, because the counters are static or belong to shared Spring beans.
 */
package org.obdeno.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.obdeno.example.model.DemoUser;
import org.obdeno.example.service.DemoUserService;
import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.cache.JVMCacheUtil;
import org.obdeno.taurus.cache.TaurusJedisCluster;
import org.obdeno.taurus.cache.aop.CacheExpireEvent;
import org.obdeno.taurus.dao.Order;
import org.obdeno.taurus.system.SystemManager;
import org.obdeno.taurus.util.CacheHelper;
import org.obdeno.taurus.util.DBEntityCacheHelper;
import org.obdeno.taurus.util.ReflectHelper;
import org.obdeno.taurus.util.RemoteCacheHelper;
import org.obdeno.taurus.util.SpringContextHelper;

import com.google.common.eventbus.EventBus;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

/** The cache jobs on the one-node Redis cluster, through the example app's configuration. */
public class CacheTest {

    private CacheService cache;
    private TaurusJedisCluster redis;
    private final String run = String.valueOf(System.nanoTime());

    @Before
    public void app() {
        // Starts the services and the web app once per JVM; later calls only return the stored
        // URL, so the beans fetched next all come from that one context.
        ExampleApp.url();
        cache = SpringContextHelper.getBean(CacheService.class);
        redis = SpringContextHelper.getBean(TaurusJedisCluster.class);
    }

    @Test
    public void valuesWithLoaders() {
        final AtomicInteger loads = new AtomicInteger();
        Callable<String> loader = new Callable<String>() {
            @Override
            public String call() {
                loads.incrementAndGet();
                return "loaded";
            }
        };
        // The first call runs the loader and stores its result under t:<run>, with the id and
        // sub-key joined by a colon; the second call is served from Redis, so loads stays at 1.
        assertEquals("loaded", cache.getString("t", run, loader, 60));
        assertEquals("loaded", cache.getString("t", run, loader, 60));
        assertEquals(1, loads.get());
        assertEquals("loaded", redis.get("t:" + run));

        Callable<byte[]> nothing = new Callable<byte[]>() {
            @Override
            public byte[] call() {
                loads.incrementAndGet();
                return null;
            }
        };
        // A loader that returns null caches nothing, so each of these two calls runs it again,
        // taking loads from 1 to 3.
        assertNull(cache.getData("t", run + "b", nothing, 60));
        assertNull(cache.getData("t", run + "b", nothing, 60));
        assertEquals(3, loads.get());

        cache.set("t", run + "b", new byte[] { 1, 2 }, 60);
        assertArrayEquals(new byte[] { 1, 2 }, cache.getData("t", run + "b"));
        cache.set("t", run + "o", Arrays.asList(1L, 2L), 60);
        assertEquals(Arrays.asList(1L, 2L), cache.getObject(List.class, "t", run + "o"));
        // For a missing key, getObject with a loader returns the loader's value; after del,
        // getObject without a loader gives null.
        assertEquals(Arrays.asList(3L), cache.getObject(List.class, "t", run + "n", new Callable<List>() {
            @Override
            public List call() {
                return Arrays.asList(3L);
            }
        }, 60));
        cache.del("t", run + "o");
        assertNull(cache.getObject(List.class, "t", run + "o"));
        assertEquals("loaded", cache.getObject(String.class, "t", run + "s", loader, 60));
        assertEquals("loaded", cache.getObject(String.class, "t", run + "s", loader, 60));
    }

    @Test
    public void keysAreAskedOfEveryNodeAndSkippedWhileANodeIsDown() throws Exception {
        // Three sub-keys, a0 to a2, under one id, all matched by the pattern a*.
        for (int i = 0; i < 3; i++) {
            cache.set("keys" + run, "a" + i, "v", 60);
        }
        assertEquals(3, cache.countSubKeys("keys" + run, "a*"));
        // failedNodes maps a node address to the time it was marked failed; the test edits it
        // directly.
        Map<String, Long> failedNodes = (Map<String, Long>) ReflectHelper.getValueByFieldName(redis, "failedNodes");
        // A node marked failed just now is skipped, so the scan finds nothing on the only node.
        failedNodes.put("127.0.0.1:7000", System.currentTimeMillis());
        assertEquals(0, cache.countSubKeys("keys" + run, "a*"));
        // With the failure stamped 300001 ms in the past, the node is asked again and the scan
        // removes its entry from the map.
        failedNodes.put("127.0.0.1:7000", System.currentTimeMillis() - 300001);
        assertEquals(3, cache.countSubKeys("keys" + run, "a*"));
        assertTrue(failedNodes.isEmpty());
        // delKeys removes every match, so the wider pattern * then counts zero.
        cache.delKeys("keys" + run, "a*");
        assertEquals(0, cache.countSubKeys("keys" + run, "*"));
    }

    @Test
    public void hashesExpiryAndPublish() throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("x", "1");
        fields.put("y", "2");
        cache.hmset("h", run, fields);
        cache.hset("h", run, "z", "3");
        assertEquals("3", cache.hget("h", run, "z"));
        // The absent field none is left out of the result rather than returned as null, so two
        // values come back for three names.
        assertEquals(Arrays.asList("1", "3"), cache.mhget("h", run, Arrays.asList("x", "none", "z")));
        cache.hdel("h", run, Arrays.asList("x"));
        assertEquals(2, cache.hgetAll("h", run).size());
        // A 100-second expiry shows a TTL above 90 at once; a null expiry then removes the key.
        cache.expire("h", run, 100);
        assertTrue(redis.ttl("h:" + run) > 90);
        cache.expire("h", run, null);
        assertFalse(redis.exists("h:" + run));

        final StringBuilder received = new StringBuilder();
        // Unsubscribing on the first message makes subscribe return, which ends the listener
        // thread.
        final JedisPubSub subscriber = new JedisPubSub() {
            @Override
            public void onMessage(String channel, String message) {
                received.append(message);
                unsubscribe();
            }
        };
        // subscribe blocks, so it runs on its own thread with a direct Jedis connection to the
        // node.
        Thread listener = new Thread() {
            @Override
            public void run() {
                new Jedis("127.0.0.1", 7000).subscribe(subscriber, "news" + run);
            }
        };
        listener.start();
        // Redis keeps no messages for clients that subscribe later, so publish waits until the
        // subscription is active; join then waits at most two seconds.
        while (!subscriber.isSubscribed()) {
            Thread.sleep(10);
        }
        cache.publish("news" + run, "hello");
        listener.join(2000);
        assertEquals("hello", received.toString());
    }

    @Test
    public void cachedMethodsRunTheirBodyOnce() {
        DemoCalculator calculator = SpringContextHelper.getBean(DemoCalculator.class);
        // A new n below 1,000,000 each run keeps the keys fresh, and n*n*n stays under 10^18,
        // inside long range.
        long n = System.nanoTime() % 1000000;
        int before = DemoCalculator.runs.get();
        // The expected n*n holds only while the configured scale is 1.
        assertEquals(String.valueOf(n * n), calculator.square(n));
        assertEquals(String.valueOf(n * n), calculator.square(n));
        // Two calls add one run: the second square is served from Redis under
        // example.DemoCalculator:square:<n>.
        assertEquals(before + 1, DemoCalculator.runs.get());
        assertEquals(String.valueOf(n * n), redis.get("example.DemoCalculator:square:" + n));

        // cube is kept in the JVM cache under the same key pattern, so its second call also skips
        // the body, which gives before + 2.
        assertEquals(Long.valueOf(n * n * n), calculator.cube(n));
        assertEquals(Long.valueOf(n * n * n), calculator.cube(n));
        assertEquals(before + 2, DemoCalculator.runs.get());
        assertEquals(n * n * n, JVMCacheUtil.get("example.DemoCalculator:cube:" + n));
    }

    @Test
    public void taurusCacheKeepsJsonUntilDeletedOrExpired() throws Exception {
        DemoUserService service = SpringContextHelper.getBean(DemoUserService.class);
        String name = "tc-" + run;
        SystemManager.getBaseService().save(new DemoUser(name, 5, "tc@x"));
        int before = service.getLookups();
        // The second findByName is a hit; the cached value is the entity as JSON, checked here by
        // its age field.
        assertEquals(Integer.valueOf(5), service.findByName(name).getAge());
        assertEquals(Integer.valueOf(5), service.findByName(name).getAge());
        assertEquals(before + 1, service.getLookups());
        assertTrue(redis.get("demoUser:" + name).contains("\"age\":5"));

        // Seeding the list key makes its removal by changeAge observable.
        redis.set("demoUser:list", "[]");
        service.changeAge(name, 6);
        assertFalse(redis.exists("demoUser:" + name));
        assertFalse(redis.exists("demoUser:list"));
        // With the cached entry gone, this lookup reads age 6 from the database.
        assertEquals(Integer.valueOf(6), service.findByName(name).getAge());

        SystemManager.getBaseService().save(new DemoUser(name + "b", 5, "tcb@x"));
        before = service.getLookups();
        // Three emailOf calls cost two lookups: one for each new name and none for the repeat.
        assertEquals("tc@x", service.emailOf(name));
        assertEquals("tc@x", service.emailOf(name));
        assertEquals("tcb@x", service.emailOf(name + "b"));
        assertEquals(before + 2, service.getLookups());
        assertEquals("tc@x", redis.get("demoEmail:" + name));

        // Expiry by event may run on another thread, so the key is polled for up to 50 × 20 ms = 1
        // s.
        SpringContextHelper.getBean(EventBus.class).post(new CacheExpireEvent("demoUser", name));
        for (int i = 0; i < 50 && redis.exists("demoUser:" + name); i++) {
            Thread.sleep(20);
        }
        assertFalse(redis.exists("demoUser:" + name));
    }

    @Test
    public void entityListsComeFromTheDatabaseThenTheCache() {
        // The demo:users list already exists before any query here; it holds two rows, with seed-2
        // first.
        assertEquals(2, CacheHelper.getList("demo", "users").size());
        assertEquals("seed-2", RemoteCacheHelper.getList("demo", "users").getJSONObject(0).getString("userName"));

        DemoUser none = new DemoUser(null, null, "none-" + run);
        // An empty database result is cached as an empty list, plus the has_no_db_result_flag key
        // set to true.
        assertTrue(DBEntityCacheHelper.getList("demo", "none" + run, DemoUser.class, none, 60).isEmpty());
        assertEquals("true", cache.getString("demo", "none" + run + ":has_no_db_result_flag"));
        // A matching row saved afterwards is not seen, because the flag keeps the answer empty.
        SystemManager.getBaseService().save(new DemoUser("late", 1, "none-" + run));
        assertTrue(DBEntityCacheHelper.getList("demo", "none" + run, DemoUser.class, none, 60).isEmpty());
        assertEquals(0, CacheHelper.getList("demo", "none" + run).size());

        DemoUser some = new DemoUser(null, null, "some-" + run);
        SystemManager.getBaseService().save(new DemoUser("a", 1, "some-" + run));
        SystemManager.getBaseService().save(new DemoUser("b", 2, "some-" + run));
        // Ordered by age descending, so b (age 2) comes first.
        List<DemoUser> first = DBEntityCacheHelper.getList("demo", "some" + run, DemoUser.class, some,
                Arrays.asList(new Order("age", Order.Direction.DESC)), 60);
        assertEquals("b", first.get(0).getUserName());
        // Deleting b from the database leaves the cached list as it was: a later call, even with a
        // null example, returns both rows with b first.
        SystemManager.getBaseService().deleteById(DemoUser.class, first.get(0).getId());
        List<DemoUser> cached = DBEntityCacheHelper.getList("demo", "some" + run, DemoUser.class, null, 60);
        assertEquals(2, cached.size());
        assertEquals("b", cached.get(0).getUserName());
    }
}
