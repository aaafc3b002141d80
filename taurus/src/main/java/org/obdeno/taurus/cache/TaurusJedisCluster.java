/*
 * Extends JedisCluster so that KEYS works across the cluster: both keys overloads ask every node
 * from getClusterNodes for matches and merge the results. A node that throws a connection error is
 * recorded, with the time, in the static failedNodes map. isNodeDown then skips that node for five
 * minutes, after which it is tried again. Other errors are only logged, and the node stays in use.
 */
package org.obdeno.taurus.cache;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.primitives.UnsignedBytes;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.obdeno.taurus.common.log.LogHelper;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

public class TaurusJedisCluster extends JedisCluster
{
    protected final LogHelper logHelper = LogHelper.getLogger(getClass());

    /**
     * Shared by every instance in the JVM; maps a node name to the time in milliseconds of its
     * last connection failure.
     */
    private static Map<String,Long> failedNodes = new ConcurrentHashMap<String,Long>();
    /**
     * Five minutes in milliseconds, 300000.
     */
    private static final Long Check_Time_Interval = 5*60*1000l;

    public TaurusJedisCluster(Set<HostAndPort> haps, Integer timeout,
                              Integer maxRedirections, GenericObjectPoolConfig poolConfig)
    {
        super(haps, timeout, maxRedirections, poolConfig);
    }

    public TaurusJedisCluster(Set<HostAndPort> haps, Integer timeout,
                              Integer maxRedirections,GenericObjectPoolConfig poolConfig,String password)
    {
        // The single timeout is passed as both the connection timeout and the socket timeout.
        super(haps, timeout,timeout,maxRedirections, password,poolConfig);
    }

    @Override
    public Set<byte[]> keys(byte[] key)
    {
        Map<String, JedisPool> clusterNodes = getClusterNodes();
        // Ordered by content, so a key answered by several nodes is kept once.
        Set<byte[]> keys = new TreeSet<byte[]>(UnsignedBytes.lexicographicalComparator());
        for(String node:clusterNodes.keySet()){
            if(isNodeDown(node))
                continue;
            JedisPool jp = clusterNodes.get(node);
            Jedis connection = null;
            try {
                connection = jp.getResource();
                // Runs KEYS on this node alone; a connection failure marks the node and the loop
                // continues with the next one.
                keys.addAll(connection.keys(key));
            } catch(JedisConnectionException jce){
                failedNodes.put(node,System.currentTimeMillis());
            } catch (Exception e) {
                logHelper.getBuilder().error("",e);
            } finally{
                if (connection != null) {
                    // Closing a pooled connection returns it to its JedisPool.
                    connection.close();
                }
            }
        }
        // Holds only matches from nodes that answered in this call; skipped or failing nodes add
        // nothing.
        return keys;
    }

    @Override
    public Set<String> keys(String key)
    {

        logHelper.getBuilder().tag("type", "redis").tag("action", "keys").tag("key", key).info("");
        Map<String, JedisPool> clusterNodes = getClusterNodes();
        // String compares by value, so a plain HashSet merges duplicate keys from different nodes.
        Set<String> keys = new HashSet<String>();
        for(String node:clusterNodes.keySet()){
            if(isNodeDown(node))
                continue;
            JedisPool jp = clusterNodes.get(node);
            Jedis connection = null;
            try {
                connection = jp.getResource();
                keys.addAll(connection.keys(key));
            } catch(JedisConnectionException jce){
                failedNodes.put(node,System.currentTimeMillis());
            } catch (Exception e) {
                logHelper.getBuilder().error("",e);
            } finally{
                if (connection != null) {
                    logHelper.getBuilder().tag("type", "redis").tag("action", "close-connection").tag("key", key).info("");
                    connection.close();
                }
            }
        }
        return keys;
    }

    private boolean isNodeDown(String node){
        Long downTime = failedNodes.get(node);
        if(downTime == null)
            return false;
        // A node that failed at time t is still skipped at t+300000 ms. Once more than 300000 ms
        // have passed, its entry is removed and it is queried again; a new failure records a fresh
        // time.
        if(System.currentTimeMillis()- downTime> Check_Time_Interval){
            failedNodes.remove(node);
            return false;
        }
        return true;
    }
}
