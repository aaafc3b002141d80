package org.obdeno.taurus.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.obdeno.taurus.system.callchain.CallChain;
import org.obdeno.taurus.system.callchain.CallChainNode;

/**
 * 调用统计：当前线程的调用链，以及按方法汇总的调用次数和耗时
 */
public class StatisticsManager {

    public static ThreadLocal<CallChain> callHierarchy = new ThreadLocal<CallChain>();

    public static ConcurrentMap<String, CallChainNode> CallChainMap = new ConcurrentHashMap<String, CallChainNode>();
}
