/*
 * A Shiro session DAO that stores each whole Session, Java-serialized, as one value at
 * "shiro_session:<app>:<id>" through RedisManager. Every save rewrites the value and resets its
 * TTL to the manager's expiry. It also keeps binding strings: a uid key or a
 * "CAS:SessionBinding:<tgt>" key holds full session keys joined by ";". getSessionsByUid and
 * deleteSessionByUid read those strings back. setRedisManager must be called before any other
 * method.
 */
package org.obdeno.taurus.shiro.session;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.eis.AbstractSessionDAO;
import org.obdeno.taurus.system.SystemManager;
import org.obdeno.taurus.web.auth.TaurusCasRealm;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.SerializationUtils;

@Deprecated
public class RedisSessionDAO extends AbstractSessionDAO {
    private final static Logger Logger = LoggerFactory
            .getLogger(RedisSessionDAO.class);
    private RedisManager redisManager;
    /**
     * TTL in seconds for the TGT binding key, default 3600.
     */
    @Value("${casTicketTimeout:3600}")
    private int casTicketTimeout;

    private String CasSessionBindingKey = "CAS:SessionBinding:"; // CAS TICKET
    // BINDING SID KEY

    @Override
    public void update(Session session) throws UnknownSessionException {
        saveSession(session);
    }

    private void saveSession(Session session) throws UnknownSessionException {
        // A null session or id is only logged. Nothing is written.
        if (session != null && session.getId() != null) {

            byte[] key = getByteKey(session.getId());
            // RedisManager expire is in seconds and Shiro timeout in milliseconds, hence *1000:
            // 1800 becomes 1800000. It is set before serializing, so the stored session has it.
            session.setTimeout(redisManager.getExpire() * 1000);
            byte[] value = SerializationUtils.serialize(session);
            // Saving on every update refreshes the TTL, so active sessions stay alive.
            redisManager.set(key, value, redisManager.getExpire());

            // 处理单点登录
            String casToken = (String) session
                    .getAttribute(TaurusCasRealm.TGT_KEY);
            if (casToken != null) {
                // 延长 casToken 绑定及其session的有效期
                String casTicketBindingKey = CasSessionBindingKey + casToken;
                String casSessionKey = "shiro_session:taurus-cas:" + casToken;

                redisManager.expire(casSessionKey, redisManager.getExpire());
                redisManager.expire(casTicketBindingKey,
                        redisManager.getExpire());

            }

        }
        else {
            Logger.error("session or session id is null");
        }
    }

    @Override
    public void delete(Session session) {
        if (session == null || session.getId() == null) {
            Logger.error("session or session id is null");
            return;
        }
        redisManager.del(getByteKey(session.getId()));
    }

    /**
     * Takes a bare id and adds the prefix. An empty or null id is ignored.
     */
    public void delete(String sessionId) {
        if (StringUtils.isEmpty(sessionId)) {
            return;
        }
        redisManager.del(getKeyPrefix() + sessionId);
    }

    @Override
    public Collection<Session> getActiveSessions() {
        // Always returns an empty set. Redis is never scanned for sessions.
        return new HashSet<Session>();
    }

    @Override
    protected Serializable doCreate(Session session) {
        // The id must be assigned before saveSession, because the Redis key is derived from it.
        Serializable sessionId = generateSessionId(session);
        assignSessionId(session, sessionId);
        saveSession(session);
        return sessionId;
    }

    @Override
    protected Session doReadSession(Serializable sessionId) {
        if (sessionId == null) {
            Logger.error("session id is null");
            return null;
        }

        byte[] data = redisManager.get(getByteKey(sessionId));
        // Returning null here makes Shiro's AbstractSessionDAO.readSession report an unknown
        // session.
        if (data == null) {
            return null;
        }

        return (Session) SerializationUtils.deserialize(data);
    }

    private byte[] getByteKey(Serializable sessionId) {
        String preKey = getKeyPrefix() + sessionId;
        // Uses the default charset, while RedisSession uses UTF-8. The two give the same key for
        // ASCII ids.
        return preKey.getBytes();
    }

    public RedisManager getRedisManager() {
        return redisManager;
    }

    /**
     * 注意：
     * <p>
     * spring启动时redisManager为空，后面set进来
     *
     * @param redisManager
     */
    public void setRedisManager(RedisManager redisManager) {
        this.redisManager = redisManager;
        this.redisManager.init();
    }

    protected String getKeyPrefix() {
        return "shiro_session:" + SystemManager.getAppName() + ":";
    }

    /**
     * 将business uid 和 sessionId绑定，可绑定多个session
     *
     * @param bizUid
     * @param sid
     */
    public void bindUserWithSession(Object bizUid, String sid) {
        // Both keys share the session prefix, so the uid key looks like
        // "shiro_session:<app>:<uid>".
        String targetSid = getKeyPrefix() + sid;
        String uidKey = getKeyPrefix() + bizUid;

        Integer ttl = redisManager.ptll(targetSid).intValue();
        // PTTL is in milliseconds and is negative for a missing key or one with no TTL. Those
        // cases fall back to the manager's expiry. For example, 900000 ms becomes a TTL of 900 s.
        if (ttl != null && ttl > 0) {
            ttl = ttl / 1000;
        }
        else {
            ttl = redisManager.getExpire();
        }
        String targetSids = redisManager.get(uidKey);
        // Starts the list with this key, or appends it after ";". For example, "…:a" becomes
        // "…:a;…:b". The containment test is a substring check.
        if (StringUtils.isEmpty(targetSids)) {
            targetSids = targetSid;
        }
        if (!targetSids.contains(targetSid)) {
            targetSids += ";" + targetSid;
        }

        // The uid binding's TTL is reset to this session's remaining time.
        redisManager.set(uidKey, targetSids, ttl);

    }

    /**
     * 将sessionId 与 tgt绑定，实现根据tgt获取sesionIds
     *
     * @param sid
     * @param tgt
     */
    public void bindSessionWithCasTicket(String sid, String tgt) {
        if (StringUtils.isEmpty(sid)) {
            Logger.warn("can not bind empty session id to tgt[" + tgt + "]");
            return;
        }

        String targetSid = getKeyPrefix() + sid;
        String casTicketBindingKey = CasSessionBindingKey + tgt;

        // 绑定sessionId 和 casToken
        String targetSids = redisManager.get(casTicketBindingKey);
        if (StringUtils.isEmpty(targetSids)) {
            targetSids = targetSid;
        }
        if (!targetSids.contains(targetSid)) {
            targetSids += ";" + targetSid;
        }
        // The TGT binding lives for casTicketTimeout seconds, independent of session expiry.
        redisManager.set(casTicketBindingKey, targetSids, casTicketTimeout);
    }

    /**
     * get sessions by business uid
     *
     * @param bizUid
     * @return
     */
    public List<Session> getSessionsByUid(Object bizUid) {
        String uidKey = getKeyPrefix() + bizUid;
        String targetSids = redisManager.get(uidKey);
        List<Session> list = new ArrayList<Session>();
        if (targetSids == null) {
            return list;
        }
        // Each ";"-separated entry is already a full session key. Entries whose session has
        // expired are skipped, so the list can be shorter than the stored string.
        String[] arr = targetSids.split(";");
        for (String targetSid : arr) {
            byte[] data = redisManager.get(targetSid.getBytes());

            if (data != null) {
                Session s = (Session) SerializationUtils.deserialize(data);
                list.add(s);
            }
        }

        return list;
    }

    /**
     * 根据业务userID获取相应的session
     *
     * @param bizUid
     * @return
     */
    @Deprecated
    public Session getSessionByUid(Object bizUid) {
        String uidKey = getKeyPrefix() + bizUid;
        // Uses the whole stored value as one key, so it returns a session only when exactly one
        // session is bound.
        String sid = redisManager.get(uidKey);
        if (sid == null) {
            return null;
        }
        byte[] data = redisManager.get(sid.getBytes());

        if (data == null) {
            return null;
        }

        return (Session) SerializationUtils.deserialize(data);
    }

    /**
     * delete session by uid
     *
     * @param uid
     */
    public void deleteSessionByUid(String uid) {
        // Deletes only the sessions that still exist. The uid binding key itself is left in place.
        List<Session> sessions = getSessionsByUid(uid);

        for (Session s : sessions) {
            if (s != null) {
                delete(s);
            }
        }
    }

}
