package org.obdeno.example;

import java.util.Arrays;
import java.util.List;

import org.obdeno.example.model.DemoUser;
import org.obdeno.taurus.cache.CacheItem;
import org.obdeno.taurus.cache.EntityCacheBooter;
import org.obdeno.taurus.dao.Order;

/**
 * Loads the seed users into the cache (key demo:users), oldest first, when the app boots.
 */
public class DemoUserCacheBooter extends EntityCacheBooter {

    @Override
    public List<CacheItem> getCacheList() {
        CacheItem seedUsers = new CacheItem("demo", "users", DemoUser.class, 3600);
        seedUsers.setParam(new DemoUser(null, null, "seed@x"));
        seedUsers.getOrders().add(new Order("age", Order.Direction.DESC));
        return Arrays.asList(seedUsers);
    }
}
