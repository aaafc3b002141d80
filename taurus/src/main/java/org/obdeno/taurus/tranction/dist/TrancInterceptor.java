package org.obdeno.taurus.tranction.dist;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.transaction.interceptor.TransactionAspectSupport;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.util.StringUtils;

/**
 * 分布式事务拦截器
 */
public class TrancInterceptor extends TransactionInterceptor {

    private static final long serialVersionUID = -2737735763911355670L;

    /**
     * Holds the callId of the current request. Null or empty means an ordinary local transaction
     * is used.
     */
    private static ThreadLocal<String> callId = new ThreadLocal<>();

    @Override
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        // Work out the target class: may be {@code null}.
        // The TransactionAttributeSource should be passed the target class
        // as well as the method, which may be from an interface.
        Class<?> targetClass = (invocation.getThis() != null ? AopUtils.getTargetClass(invocation.getThis()) : null);
        if (StringUtils.isEmpty(callId.get())) {
            // Standard transaction demarcation with getTransaction and commit/rollback calls.
            return invokeWithinTransaction(invocation.getMethod(), targetClass, new TransactionAspectSupport.InvocationCallback() {
                @Override
                public Object proceedWithInvocation() throws Throwable {
                    return invocation.proceed();
                }
            });
        }else {
            // 分布式调用：在新线程中执行事务，等待调用方的提交或回滚信号
            final String callIdStr = getCallId();
            // The transaction runs on its own thread so it can stay open while done() waits for
            // the caller's commit or rollback signal.
            new Thread() {
                @Override
                public void run() {
                    try {
                        invokeWithinTransaction(invocation.getMethod(), targetClass, new TransactionAspectSupport.InvocationCallback() {
                            @Override
                            public Object proceedWithInvocation() throws Throwable {
                                try {
                                    // ThreadLocal values do not carry over to a new thread, so the
                                    // captured id is set again here.
                                    setCallId(callIdStr);
                                    Object result = invocation.proceed();
                                    // If done() throws here, the catch below writes a fail result
                                    // under the same callId before rethrowing.
                                    DisTransactionCalleManager.done(callIdStr, ServiceResult.success().setData(result));
                                    return result;
                                } catch (Throwable e) {
                                    DisTransactionCalleManager.done(callIdStr, ServiceResult.fail().setData(e.getMessage()));
                                    throw e;
                                }
                            }
                        });
                    } catch (Throwable e) {
                        // The request thread has already returned, so the caller learns of the
                        // error only through the fail result, also when the transaction did not
                        // start.
                        e.printStackTrace();
                        DisTransactionCalleManager.done(callIdStr, ServiceResult.fail().setData(e.getMessage()));
                    }
                }
            }.start();
            // The intercepted method returns "" at once. Its real result reaches the caller only
            // through the cache.
            return "";
        }
    }

    /**
     * ModelAndViewInterceptor sets it for every request, null when the request has no callId.
     */
    public static void setCallId(String value) {
        callId.set(value);
    }

    public static String getCallId() {
        return callId.get();
    }
}
