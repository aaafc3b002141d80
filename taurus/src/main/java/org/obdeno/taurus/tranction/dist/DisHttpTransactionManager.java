package org.obdeno.taurus.tranction.dist;

import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.common.BusinessException;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.util.HttpUtil;
import org.obdeno.taurus.util.ObjectUtil;
import org.obdeno.taurus.util.SpringContextHelper;
import org.obdeno.taurus.util.TaurusConst.DisTransaction;

/**
 * 跨系统之间简单事务管理（基于HTTP协议）
 * 调用方先开启本服务，然后通过调用call()方法进行多系统调用，
 * 所有调用结束后调用commit()方法进行本次调用释放事务。
 * 中间可以通过调用rollback()方法回滚
 */
public class DisHttpTransactionManager {

    private final static LogHelper logHelper = LogHelper.getLogger(DisHttpTransactionManager.class);
    private String txId;
    private int serviceIndex = 0;

    private DisHttpTransactionManager() {
    }

    private CacheService cacheService;

    private int millsTimeout = 5000;

    /**
     * 开启分布式事务管理器
     */
    public static DisHttpTransactionManager start() {
        // One instance tracks one transaction. Every call through it shares the txId, and commit
        // or rollback signals each call made so far.
        DisHttpTransactionManager caller = new DisHttpTransactionManager();
        caller.txId = UUID.randomUUID().toString();
        caller.cacheService = (CacheService) SpringContextHelper.getBean("cacheService");
        return caller;
    }

    /**
     * 调用接口
     *
     * @param url    服务地址
     * @param params 参数（JSON格式）
     * @return 调用结果
     */
    public Object call(String url, JSONObject params) {
        // Increment before building the id, so numbering starts at 1. For example, the third call
        // gets "<txId>_3" and its signal key is "<txId>_3_action". That matches the
        // 1..serviceIndex loops in commit and rollback.
        serviceIndex++;
        String callId = getCallId();
        if (params == null) {
            params = new JSONObject();
        }
        // The caller's JSONObject is modified in place and keeps the callId key afterwards. The
        // params are sent as a form, so the callee reads callId as a request parameter.
        params.put(DisTransaction.Call_Id_Key, callId);
        HttpUtil.postForm(url, params);
        logHelper.getBuilder().debug(callId + "调用完成,等待返回结果");
        long startWaitTime = System.currentTimeMillis();
        // Polls the "transactions" cache every 10 ms for up to millsTimeout (5000 ms) for the
        // result that the callee writes under the same callId. An interrupt keeps the thread's
        // flag and stops polling.
        while (System.currentTimeMillis() - startWaitTime <= millsTimeout) {
            byte[] data = cacheService.getData(DisTransaction.Cache_Type, callId);
            if (data != null) {
                ServiceResult sr = (ServiceResult) ObjectUtil.getObjectFromBytes(data);
                if (sr.isSuccess()) {
                    return sr.getData();
                } else {
                    throw new BusinessException("服务调用失败", sr.getErrorCode());
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Signals are not sent for earlier calls on timeout, so the caller still has to invoke
        // rollback.
        throw new RuntimeException("服务调用超时");
    }

    /**
     * 提交本次调用
     */
    public void commit() {
        for (int i = 1; i <= serviceIndex; i++) {
            // The TTL of 5 is in the same unit the callee passes as MillsTimeout / 1000. A callee
            // that polls longer than this may miss the signal.
            cacheService.set(DisTransaction.Cache_Type, txId + "_" + i + DisTransaction.Action_Sufix, DisTransaction.Action_Commit, 5);
        }
    }

    /**
     * 回滚本次调用
     */
    public void rollback() {
        for (int i = 1; i <= serviceIndex; i++) {
            cacheService.set(DisTransaction.Cache_Type, txId + "_" + i + DisTransaction.Action_Sufix, DisTransaction.Action_Rollback, 5);
        }
    }

    private String getCallId() {
        return txId + "_" + serviceIndex;
    }


}
