/*
 * Stores Shiro sessions in a Redis cluster, one key per session made of RedisSession's key prefix
 * plus the session id. Two kinds of index key map a user id or a CAS ticket to a
 * semicolon-separated list of full session keys. doCreate and doReadSession only prepare session
 * objects, and reading never checks that the key exists, so getSessionsByUid tests each key before
 * reading it. A user index takes its expiry from the session bound last, so bindUserWithSession
 * should run once that session key exists in Redis.
 */
package org.obdeno.taurus.shiro.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;
import org.obdeno.taurus.cache.TaurusJedisCluster;
import org.obdeno.taurus.util.DateUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

import redis.clients.util.SafeEncoder;

/**
 * Session DAO backed by the Redis cluster client. Create, read, delete and lookup by user id or CAS
 * ticket are implemented here; update and getActiveSessions perform no Redis work.
 */
public class SimpleRedisSessionDAO extends AbstractSessionDAO {

    private static final Logger Logger = LoggerFactory.getLogger(SimpleRedisSessionDAO.class);
    /**
     * Prefix of the ticket index key; the full key is this prefix followed by the ticket string.
     */
    private String CasSessionBindingKey = "CAS:SessionBinding:";

    /**
     * Expiry in seconds, default 3600, written on the ticket index at every bind, so the index
     * lives that long after its latest bind.
     */
    @Value("${casTicketTimeout:3600}")
    private int casTicketTimeout;
    /**
     * redis SessionDao
     */
    public SimpleRedisSessionDAO() {
        super();
    }

    /**
     * 会话过期时间，秒
     */
    @Value("${shiro.session.timeout:1800}")
    private int expire = 0;

    @Autowired
    TaurusJedisCluster taurusJedisCluster;

    @Override
    public void update(Session session) throws UnknownSessionException {
    }

    @Override
    public void delete(Session session) {
        // Delegates so that both delete paths build the same key from the id's string form.
        delete(String.valueOf(session.getId()));
    }

    public void delete(String sessionId) {
        // The key is built as text and encoded to bytes with SafeEncoder because this del call
        // takes a byte-array key.
        byte[] byteKey = SafeEncoder.encode(RedisSession.getKeyPrefix() + sessionId);
        taurusJedisCluster.del(byteKey);
    }


    @Override
    public Collection<Session> getActiveSessions() {
        return new HashSet<>();
    }

    @Override
    protected Serializable doCreate(Session session) {
        Serializable sessionId = this.generateSessionId(session);
        this.assignSessionId(session, sessionId);

        // The creation time is stored as text formatted by DateUtil.sdfTime on the session passed
        // in, and the timeout is set to the configured expire value.
        session.setAttribute(RedisSession.Create_Time, DateUtil.sdfTime.format(new Date()));
        session.setTimeout(expire);
        return sessionId;
    }

    @Override
    protected Session doReadSession(Serializable sessionId) {
        // Builds a session handle for any id without reading Redis, so an unknown id still yields
        // an object.
        RedisSession session = new RedisSession(taurusJedisCluster);
        session.setId(sessionId);
        session.setTimeout(expire);
        return session;
    }

    public void bindUserWithSession(Object bizUid, String sid) {
        String targetSid = RedisSession.getKeyPrefix() + sid;
        String uidKey = RedisSession.getKeyPrefix() + bizUid;
        // pttl gives milliseconds, so the value is cut to whole seconds, for example 1,799,500 ms
        // becomes 1799 s; a result that is not positive (no key, or no expiry) falls back to
        // expire.
        Integer ttl = taurusJedisCluster.pttl(targetSid).intValue();
        if ( ttl != null && ttl > 0) {
            ttl = ttl/1000;
        } else {
            ttl = expire;
        }
        // The index holds full keys, for example "<prefix>a"; binding session b then stores
        // "<prefix>a;<prefix>b", and a key already in the string is not added again.
        String targetSids = taurusJedisCluster.get(uidKey);
        if ( StringUtils.isEmpty(targetSids)) {
            targetSids = targetSid;
        }
        if ( !targetSids.contains(targetSid)) {
            targetSids += ";" + targetSid;
        }
        taurusJedisCluster.set(uidKey, targetSids);
        // The expiry is reset at every bind to the remaining life of the session just bound, so
        // the index can expire before older sessions listed in it.
        taurusJedisCluster.expire(uidKey, ttl);
    }

    public void bindSessionWithCasTicket(String sid, String tgt) {
        // An empty session id is only logged, and nothing is written to Redis.
        if ( StringUtils.isEmpty(sid)) {
            Logger.warn("can not bind empty session id to tgt[" + tgt + "]");
            return;
        }
        String targetSid = RedisSession.getKeyPrefix() + sid;
        String casTicketBindingKey = CasSessionBindingKey + tgt;
        String targetSids = taurusJedisCluster.get(casTicketBindingKey);
        if ( StringUtils.isEmpty(targetSids)) {
            targetSids = targetSid;
        }
        if ( !targetSids.contains(targetSid)) {
            targetSids += ";" + targetSid;
        }
        taurusJedisCluster.set(casTicketBindingKey,targetSids);
        taurusJedisCluster.expire(casTicketBindingKey,casTicketTimeout);
    }

    /**
     * Reads each listed session (a Redis hash, see RedisSession). Keys that have expired are
     * skipped, and a missing user key gives an empty list.
     */
    public List<Session> getSessionsByUid(Object bizUid) {
       String uidKey = RedisSession.getKeyPrefix() + bizUid;
       String targetSids = taurusJedisCluster.get(uidKey);
       List<Session> list = new ArrayList<Session>();
       if ( targetSids == null) {
           return list;
       }
        String[] arr = targetSids.split(";");
        for (String targetSid : arr) {
            // Expired session keys are skipped; the prefix is cut off each key to get back the
            // bare id that doReadSession expects.
            if ( taurusJedisCluster.exists(targetSid)) {
                list.add(doReadSession(targetSid.substring(RedisSession.getKeyPrefix().length())));
            }
        }
       return list;
    }

    /**
     * Only the session keys are deleted; the user index key keeps its list until it expires.
     */
    public void deleteSessionByUid(String uid) {
        List<Session> sessions = getSessionsByUid(uid);
        for (Session s : sessions) {
            if ( s != null) {
                delete(s);
            }
        }
    }
}
