/*
 * Holds one request's monitoring data and implements Delayed, keyed on excuteTime, an absolute
 * time in epoch milliseconds. A delay queue can therefore hand the record out once that time has
 * passed.
 */
package org.obdeno.taurus.web.model;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 一次请求的监控信息：到excuteTime仍未被移除即为慢请求；按uuid判断相等
 */
public class RequestMonitorInfo implements Delayed {

    private long excuteTime;

    private String url;

    private String uuid;

    private String paramMap;

    private String userIp;

    private String startTime;

    @Override
    public long getDelay(TimeUnit unit) {
        // Returns the time left in the requested unit. With excuteTime 5000 ms ahead, SECONDS
        // gives 5. The value turns zero or negative once the deadline passes, which is when a
        // delay queue releases the entry.
        return unit.convert(excuteTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    @Override
    public int compareTo(Delayed other) {
        // Sorts by remaining delay, so the entry due soonest comes first.
        return Long.compare(getDelay(TimeUnit.MILLISECONDS), other.getDelay(TimeUnit.MILLISECONDS));
    }

    @Override
    public boolean equals(Object obj) {
        // Only the uuid decides equality, so two records with the same uuid but different timing
        // are equal; a null uuid matches no record.
        return obj instanceof RequestMonitorInfo && uuid != null && uuid.equals(((RequestMonitorInfo) obj).uuid);
    }

    @Override
    public int hashCode() {
        // Kept in line with equals: equal uuids give equal hashes.
        return uuid == null ? 0 : uuid.hashCode();
    }

    public long getExcuteTime() {
        return excuteTime;
    }

    public void setExcuteTime(long excuteTime) {
        this.excuteTime = excuteTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getParamMap() {
        return paramMap;
    }

    public void setParamMap(String paramMap) {
        this.paramMap = paramMap;
    }

    public String getUserIp() {
        return userIp;
    }

    public void setUserIp(String userIp) {
        this.userIp = userIp;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }
}
