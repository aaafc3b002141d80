/*
 * Records the nodes of one call chain and folds each added node's time into a shared total for its
 * method.
 */
package org.obdeno.taurus.system.callchain;

import java.util.ArrayList;
import java.util.List;

import org.obdeno.taurus.common.StatisticsManager;

/**
 * 当前线程的调用链，每加入一个节点也计入该方法的汇总统计
 */
public class CallChain {

    private List<CallChainNode> nodes = new ArrayList<CallChainNode>();

    public void add(CallChainNode node) {
        nodes.add(node);
        CallChainNode total = StatisticsManager.CallChainMap.get(node.getMethodPath());
        if (total == null) {
            CallChainNode created = new CallChainNode();
            created.setMethodPath(node.getMethodPath());
            created.setMethodName(node.getMethodName());
            // putIfAbsent keeps any node another thread stored first and returns it, so that node
            // is used and one total exists per method path.
            total = StatisticsManager.CallChainMap.putIfAbsent(node.getMethodPath(), created);
            if (total == null) {
                total = created;
            }
        }
        total.count(node.getTotalTime());
    }
}
