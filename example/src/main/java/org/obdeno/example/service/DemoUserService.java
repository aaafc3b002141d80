/*
 * Looks users up by name through the base service, caching both the entity and the email for each
 * name. It also changes a user's age and drops the cached entity and the cached list for that
 * name.
 */
package org.obdeno.example.service;

import org.obdeno.example.model.DemoUser;
import org.obdeno.taurus.aop.Log;
import org.obdeno.taurus.cache.aop.TaurusCache;
import org.obdeno.taurus.cache.aop.TaurusCacheDelete;
import org.obdeno.taurus.system.SystemManager;

/**
 * The example's service.
 */
public class DemoUserService {

    /**
     * Counts runs of the findByName body; it is a plain int, which tests read to tell cache hits
     * from real lookups.
     */
    private int lookups;

    @Log
    public String greet(String name, Object extra) {
        return "hello " + name;
    }

    /** Kept as JSON under demoUser:<userName> for a minute. */
    @TaurusCache(id = "demoUser", idFromParamName = "userName", cacheTime = 60)
    public DemoUser findByName(String userName) {
        lookups++;
        DemoUser example = new DemoUser();
        example.setUserName(userName);
        return (DemoUser) SystemManager.getBaseService().getByExample(example);
    }

    /** The email of the given user. */
    public String emailOf(DemoUser user) {
        // Delegates by name; a null user throws NullPointerException here.
        return emailOf(user.getUserName());
    }

    /** Kept as text under demoEmail:<userName> for a minute. */
    @TaurusCache(id = "demoEmail", idFromParamName = "userName", cacheTime = 60)
    public String emailOf(String userName) {
        // CacheTest counts a lookup for each new name even when demoUser:<name> is already cached,
        // so this inner call runs the body.
        return findByName(userName).getEmail();
    }

    @TaurusCacheDelete(id = "demoUser", idFromParamName = "userName", listId = "demoUser:list")
    public void changeAge(String userName, Integer age) {
        DemoUser user = findByName(userName);
        user.setAge(age);
        SystemManager.getBaseService().update(user);
    }

    public int getLookups() {
        return lookups;
    }
}
