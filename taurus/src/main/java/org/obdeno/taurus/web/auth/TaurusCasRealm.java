/*
 * A Shiro realm that hands every login to a remote CAS service by form POST and trusts its reply
 * in place of a local password check. Before login, the current session must hold a ticket under
 * TGT_KEY. A token without a TGT logs in by username and password, and one with a TGT logs in by
 * ticket. On success the session is bound to the ticket through SessionWatcher. The user's fields
 * are turned to strings, and the principals become the user id followed by the user object. The id
 * is the primary principal, which also serves as the authorization cache key. Subclasses supply
 * the biz code and may adjust the user through processUser.
 */
package org.obdeno.taurus.web.auth;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.SimplePrincipalCollection;
import org.apache.shiro.util.CollectionUtils;
import org.obdeno.taurus.common.BusinessException;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.shiro.session.SessionWatcher;
import org.obdeno.taurus.util.HttpUtil;
import org.obdeno.taurus.web.exception.LoginException;
import org.obdeno.taurus.web.model.Const.BUSINESS_CODE;
import org.obdeno.taurus.web.model.ResponseVo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public abstract class TaurusCasRealm extends SimpleAccountRealm {
    /**
     * Name of the session attribute holding the ticket; when it is missing or empty, login fails
     * with the SessionTimeout text.
     */
    public static String TGT_KEY = "tgt";

    public static String User_Login_Flag_Key = "User_Login_Flag_Key";

    @Value("${casLoginUrlPrefix}")
    private String casLoginUrlPrefix;

    /**
     * getClass() makes the log entries carry the concrete subclass's name.
     */
    protected final LogHelper logHelper = LogHelper.getLogger(getClass());

    @Autowired
    private SessionWatcher sessionWatcher;

    /**
     * Builds a principal of the user id alone under this realm's name; its primary principal is
     * the authorization cache key, as for the principals that login produces.
     */
    public void clearAuthorizationCache(Long userId) {
        SimplePrincipalCollection principals = new SimplePrincipalCollection();
        principals.add(userId, getName());
        super.clearCachedAuthorizationInfo(principals);
    }

    /**
     * 授权缓存以用户id为key
     */
    @Override
    protected Object getAuthorizationCacheKey(PrincipalCollection principals) {
        return principals.getPrimaryPrincipal();
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // Declared outside the try so that the error log in the catch can show the raw reply.
        String dataStr = "";
        try {
            TaurusCasToken casToken = (TaurusCasToken)token;

            JSONObject jobj = new JSONObject();
            jobj.put("serviceSid", SecurityUtils.getSubject().getSession().getId());
            jobj.put("bizcode", getBizCode());
            String loginUrl = "";
            String tgtInSession = (String)SecurityUtils.getSubject().getSession().getAttribute(TGT_KEY);
            if (StringUtils.isEmpty(tgtInSession)) {
                throw new BusinessException(ErrorConst.getErrorText(getBizCode(), ErrorConst.SessionTimeout));
            }
            JSONObject map = getLogInfo();
            jobj.put("loginInfo", map);
            // An empty TGT on the token selects password login; otherwise the token's TGT is sent
            // to loginByToken.
            if ( StringUtils.isEmpty(casToken.getTgt())) {
                String username = (String) token.getPrincipal();
                String password = new String((char[]) token.getCredentials());
                if ( StringUtils.isEmpty(username) || StringUtils.isEmpty(password)) {
                    throw new BusinessException(ErrorConst.getErrorText(getBizCode(), ErrorConst.UserNammPwdError));
                }

                loginUrl = casLoginUrlPrefix + "/login";
                jobj.put("username", username);
                jobj.put("password", password);
                jobj.put("token", tgtInSession);
                // A null isAvoid on the token is sent as false.
                jobj.put("isAvoid", casToken.getIsAvoid() == null ? false : casToken.getIsAvoid());
            } else {
                loginUrl = casLoginUrlPrefix + "/loginByToken";
                jobj.put("token", casToken.getTgt());
                // Token login sends the biz code under both "bizcode" and "bizCode".
                jobj.put("bizCode", getBizCode());
                jobj.put("isAvoid", casToken.getIsAvoid() == null ? false : casToken.getIsAvoid());
                logHelper.getBuilder().info("使用token自动登录,url=" + loginUrl);
            }
            // The reply's "data" field is itself a JSON string, parsed again into a ResponseVo.
            JSONObject result = HttpUtil.postForm(loginUrl, jobj);
            dataStr = result.getString("data");
            logHelper.getBuilder().info("login result from cas3:" + dataStr);
            ResponseVo<JSONObject> resp = (ResponseVo<JSONObject>) JSONObject.parseObject(dataStr, ResponseVo.class);
            // A non-success code becomes a LoginException carrying the service's error id and
            // description; the first catch rethrows it as is, while any other failure is wrapped
            // in an AuthenticationException holding only the message.
            if (resp.getCode() != BUSINESS_CODE.SUCCESS) {
                throw new LoginException(resp.getErrorId(), resp.getDesc());
            }
            JSONObject user = resp.getData();
            String sid = SecurityUtils.getSubject().getSession().getId().toString();
            String tgt = (String)SecurityUtils.getSubject().getSession().getAttribute(TGT_KEY);
            sessionWatcher.bindSessionWithCasTicket(sid, tgt);

            // processUser runs before the conversion below, so it sees the original field types.
            processUser(user);
            // Each non-null value is replaced by its string form, for example 42 becomes "42" and
            // true becomes "true"; null values stay.
            for (String key : user.keySet()) {
                if (user.get(key) != null) {
                    user.put(key, String.valueOf(user.get(key)));
                }
            }
            // The id is read back as a Long from its string form, for example "42" gives 42L;
            // putting it first makes it the primary principal that the cache key and
            // clearAuthorizationCache rely on.
            List<Serializable> principals = CollectionUtils.asList(user.getLong("id") , user);
            SimplePrincipalCollection principalCollection = new SimplePrincipalCollection(principals , getName());

            logHelper.getBuilder().info("登录成功");
            return new SimpleAuthenticationInfo(principalCollection,token.getCredentials());
        } catch (LoginException ex) {
            throw ex;
        } catch (Exception ex) {
            logHelper.getBuilder().error("login result from cas3:" + dataStr, ex);
            throw new AuthenticationException(ex.getMessage());
        }
    }

    /**
     * Records the login time in milliseconds and the User-Agent header from the current servlet
     * request.
     */
    private JSONObject getLogInfo() {
        JSONObject map = new JSONObject();
        HttpServletRequest request = ((ServletRequestAttributes)  RequestContextHolder.getRequestAttributes()).getRequest();
        if ( request != null) {
            map.put("loginTime", System.currentTimeMillis());
            String agent = request.getHeader("User-Agent");
            map.put("userAgent", agent);
        }
        return map;
    }

    @Override
    protected void assertCredentialsMatch(final AuthenticationToken authcToken, final AuthenticationInfo info) throws AuthenticationException {
        // 密码校验交给cas3处理，这里不再校验
    }

    /**
     * Supplied by the subclass; it is sent with every login request and passed when looking up
     * error text.
     */
    protected abstract String getBizCode();

    /**
     * Hook for subclasses to adjust the user data from the service; it does nothing by default.
     */
    protected void processUser(JSONObject user) {

    }

    public String getCasLoginUrlPrefix() {
        return casLoginUrlPrefix;
    }

    public void setCasLoginUrlPrefix(String casLoginUrlPrefix) {
        this.casLoginUrlPrefix = casLoginUrlPrefix;
    }
}
