package org.obdeno.taurus.shiro.session;

import java.io.Serializable;
import java.util.List;

import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * session 管理器(业务扩展类)
 *
 */
public class SessionWatcher {
    /**
     * Every operation below delegates to this DAO. This class adds no logic of its own.
     */
    @Autowired
    private SimpleRedisSessionDAO sessionDao;

    @Deprecated
    public void bindUserWithSession(Object bizUid, String sid) {
        sessionDao.bindUserWithSession(bizUid, sid);
    }

    /**
     * 绑定sessionId 到 tgt，根据tgt获取sessionID 的list
     *
     * @param sid
     * @param casTicket
     */

    public void bindSessionWithCasTicket(String sid, String casTicket) {
        sessionDao.bindSessionWithCasTicket(sid, casTicket);
    }

    /**
     * delete session by uid
     *
     * @param uid
     */

    public void deleteSessionByUid(String uid) {
        sessionDao.deleteSessionByUid(uid);
    }

    /**
     * delete session by sid
     *
     * @param sessionId
     */
    public void deleteSession(String sessionId) {
        sessionDao.delete(sessionId);
    }

    public List<Session> getSessionsByUid(Object bizUid) {
        return sessionDao.getSessionsByUid(bizUid);
    }

    /**
     * return a session according to session id
     *
     * @param sessionId
     * @return
     */
    public Session getSession(Serializable sessionId) {
        // Calls doReadSession directly rather than going through the DAO's read path.
        return sessionDao.doReadSession(sessionId);
    }

    public void updateSession(Session session) {
        sessionDao.update(session);
    }
}
