/*
 * Creates RedisSession objects for Shiro, backed by the TaurusJedisCluster bean looked up from the
 * Spring context on each call. The client host is passed on when the context supplies one.
 */
package org.obdeno.taurus.shiro.session;

import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SessionContext;
import org.apache.shiro.session.mgt.SessionFactory;
import org.obdeno.taurus.cache.TaurusJedisCluster;
import org.obdeno.taurus.util.SpringContextHelper;

public class RedisSessionFactory implements SessionFactory {

    @Override
    public Session createSession(SessionContext initData) {
        TaurusJedisCluster taurusJedisCluster = SpringContextHelper
                .getBean(TaurusJedisCluster.class);

        if (initData != null) {

            String host = initData.getHost();
            if (host != null) {
                return new RedisSession(taurusJedisCluster, host);
            }

        }

        return new RedisSession(taurusJedisCluster);
    }

}
