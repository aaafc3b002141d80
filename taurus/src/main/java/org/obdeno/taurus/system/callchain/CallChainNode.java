/*
 * Serves both as one recorded call and as a running total per method of call count, summed time
 * and slowest call.
 */
package org.obdeno.taurus.system.callchain;

/**
 * 调用链上的一次方法调用；在StatisticsManager.CallChainMap中作为该方法的汇总
 */
public class CallChainNode {

    private String methodPath;

    private String methodName;

    /**
     * For a single call this is its cost, and in a total it is the sum of every counted cost.
     */
    private long totalTime;

    private long callCount;

    private long longestCost;

    public String getMethodPath() {
        return methodPath;
    }

    public void setMethodPath(String methodPath) {
        this.methodPath = methodPath;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getCallCount() {
        return callCount;
    }

    public long getLongestCost() {
        return longestCost;
    }

    /**
     * 把一次调用计入汇总
     */
    synchronized void count(long cost) {
        // Runs under the method's lock so concurrent counts lose no updates. For example, costs 5
        // then 12 give callCount 2, totalTime 17 and longestCost 12.
        callCount++;
        totalTime += cost;
        longestCost = Math.max(longestCost, cost);
    }
}
