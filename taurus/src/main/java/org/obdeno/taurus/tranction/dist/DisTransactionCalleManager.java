/*
 * Callee side of the cache-based cross-system transaction. done() stores the ServiceResult under
 * the callId, where the caller's polling loop finds it. For a successful result it then blocks the
 * current thread, polling for the caller's commit or rollback mark, which is stored under the
 * callId plus the action suffix. The cache service is fetched from the Spring context on first use
 * and kept in a static field. The timeout is one static value shared by every call.
 */
package org.obdeno.taurus.tranction.dist;

import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.util.ObjectUtil;
import org.obdeno.taurus.util.SpringContextHelper;
import org.obdeno.taurus.util.TaurusConst.DisTransaction;
import org.springframework.util.StringUtils;

/**
 * 被调用方接口事务管理器
 */
public class DisTransactionCalleManager {

    private static final LogHelper logHelper = LogHelper.getLogger(DisTransactionCalleManager.class);

    /**
     * Filled by done() on its first run, from the Spring bean named cacheService.
     */
    private static CacheService cacheService;

    private static int MillsTimeout = 5000;


    public static void done(String callId, ServiceResult resp) {
        if (StringUtils.isEmpty(callId)) {
            return;
        }
        if (cacheService == null) {
            cacheService = (CacheService) SpringContextHelper.getBean("cacheService");
        }
        // The result lives for MillsTimeout / 1000 seconds by integer division: 5000 gives 5,
        // while any timeout under 1000 ms gives 0.
        cacheService.set(DisTransaction.Cache_Type, callId, ObjectUtil.getBytesFromObject(resp), MillsTimeout / 1000);
        // A failed result needs no commit decision, so done() returns at once without waiting.
        if (!resp.isSuccess()) {
            return;
        }
        logHelper.getBuilder().debug("服务" + callId + "完成,结果已返回");
        long startWaitTime = System.currentTimeMillis();
        // Polls every 10 ms. The commit mark returns and the rollback mark throws, which makes a
        // surrounding transaction roll back. A timeout or an interrupt ends in the timeout
        // exception.
        while (System.currentTimeMillis() - startWaitTime <= MillsTimeout) {
            String action = cacheService.getString(DisTransaction.Cache_Type, callId + DisTransaction.Action_Sufix);
            // Any other non-empty value is ignored, and polling goes on.
            if (!StringUtils.isEmpty(action)) {
                if (action.equals(DisTransaction.Action_Commit)) {
                    logHelper.getBuilder().debug("服务" + callId + "已提交");
                    return;
                } else if (action.equals(DisTransaction.Action_Rollback)) {
                    logHelper.getBuilder().debug("服务" + callId + "已回滚");
                    throw new RuntimeException("收到全局回滚信号");
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new RuntimeException("服务" + callId + "提交超时");
    }

    public static int getMillsTimeout() {
        return MillsTimeout;
    }

    /**
     * Since the field is static, this changes both the wait and the result's cache lifetime for
     * every later done() call.
     */
    public static void setMillsTimeout(int millsTimeout) {
        MillsTimeout = millsTimeout;
    }
}
