package org.obdeno.example;

import java.util.Arrays;
import java.util.List;

import org.obdeno.example.model.DemoUser;
import org.obdeno.taurus.cache.CacheItem;
import org.obdeno.taurus.cache.EntityCacheBooter;

/**
 * Loads the seed users into the cache (key demo:users) when the app boots.
 */
public class DemoUserCacheBooter extends EntityCacheBooter {

    @Override
    public List<CacheItem> getCacheList() {
        CacheItem seedUsers = new CacheItem("demo", "users", DemoUser.class, 3600);
        seedUsers.setParam(new DemoUser(null, null, "seed@x"));
        return Arrays.asList(seedUsers);
    }
}
