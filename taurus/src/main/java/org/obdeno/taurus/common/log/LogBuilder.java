/*
 * Wraps an SLF4J logger. Ordinary messages at each level are prefixed with the builder's tags,
 * each written as "key->->value$$", followed by "msg->->" and the text. event and transaction
 * write untagged lines under a shared "statistics" marker; isStatisticsLog recognises such events
 * on the logback side, and getStatisticsIndexTopicName derives a matching topic name. Tags set
 * through tag or alarm stay in the builder and prefix every later message it writes.
 */
package org.obdeno.taurus.common.log;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class LogBuilder {

    /**
     * HashMap order decides the order of tags in the prefix, not the order they were added, and
     * the map is not synchronized.
     */
    Map<String,String> headers=new HashMap<String,String>();
    public static final String STATISTICS_MARKER_NAME="statistics";
    public static final String STATISTICS_SEPATATOR="_";
    public static final String Msg_Seprator="->->";
    private static String MsgKey="msg";

    private Logger logger;

    public LogBuilder(Logger log){
        this.logger = log;
    }

    protected String toHeaderString(){
        StringBuilder sb=new StringBuilder();
        for(String key:headers.keySet()){
            // Tags user=u1 and id=7 give something like "user->->u1$$id->->7$$"; with no tags the
            // prefix is empty.
            sb.append(key + Msg_Seprator + headers.get(key)).append("$$");
        }
        return sb.toString();
    }

    /**
     * Attached to every event and transaction line so that isStatisticsLog can recognise them by
     * name.
     */
    private static Marker statisticsMarker= MarkerFactory.getMarker(STATISTICS_MARKER_NAME);

    public static boolean isStatisticsLog(ILoggingEvent eventObject){
        Marker marker=eventObject.getMarker();
        // Only the event's own marker name is compared; an event with no marker or another marker
        // is not a statistics log.
        if(marker!=null && STATISTICS_MARKER_NAME.equals(marker.getName())){
            return true;
        }
        return false;
    }

    public static String getStatisticsIndexTopicName(String topicName){
        // E.g. "orders" becomes "orders_statistics".
        return topicName+STATISTICS_SEPATATOR+STATISTICS_MARKER_NAME;
    }

    public LogBuilder tag(String key,String value){
        headers.put(key, value);
        return this;
    }

    public void event(String name){
        logger.info(statisticsMarker,name);
    }

    public void transaction(String name,long time){
        // The time comes first, so 35 ms for "svc.run" logs "35_svc.run".
        logger.info(statisticsMarker,time+STATISTICS_SEPATATOR+name);
    }

    public void alarm(String msg){
        // The alarm tag stays in the map, so later messages from this builder also carry
        // "alarm->->true".
        this.tag("alarm", "true");
        logger.warn(toHeaderString()+MsgKey+Msg_Seprator+msg);
    }

    public void info(String msg){
        // Every level method below follows this pattern: prefix, "msg->->", then the text, with
        // any arguments handed to SLF4J unchanged for {} substitution.
        logger.info(toHeaderString()+MsgKey+Msg_Seprator+msg);
    }

    public void info(String msg, Object arg){
        logger.info(toHeaderString() +MsgKey+Msg_Seprator+msg, arg);
    }

    public void info(String msg, Object arg1, Object arg2){
        logger.info(toHeaderString() + MsgKey+Msg_Seprator+msg, arg1, arg2);
    }

    public void info(String msg, Object... arguments){
        logger.info(toHeaderString() + MsgKey+Msg_Seprator+msg, arguments);
    }

    public void info(String msg, Throwable t){
        // The Throwable overloads pass the exception to SLF4J so its stack trace is logged.
        logger.info(toHeaderString() +MsgKey+Msg_Seprator+msg, t);
    }

    public void debug(String msg){
        logger.debug(toHeaderString()+MsgKey+Msg_Seprator+msg);
    }

    public void debug(String msg, Object arg){
        logger.debug(toHeaderString()+MsgKey+Msg_Seprator+msg, arg);
    }

    public void debug(String msg, Object arg1, Object arg2){
        logger.debug(toHeaderString()+MsgKey+Msg_Seprator+msg, arg1, arg2);
    }

    public void debug(String msg, Object... arguments){
        logger.debug(toHeaderString()+MsgKey+Msg_Seprator+msg, arguments);
    }

    public void debug(String msg, Throwable t){
        logger.debug(toHeaderString()+MsgKey+Msg_Seprator+msg, t);
    }

    public void warn(String msg){
        logger.warn(toHeaderString()+MsgKey+Msg_Seprator+msg);
    }

    public void warn(String msg, Object arg){
        logger.warn(toHeaderString()+MsgKey+Msg_Seprator+msg, arg);
    }

    public void warn(String msg, Object arg1, Object arg2){
        logger.warn(toHeaderString()+MsgKey+Msg_Seprator+msg, arg1, arg2);
    }

    public void warn(String msg, Object... arguments){
        logger.warn(toHeaderString()+MsgKey+Msg_Seprator+msg, arguments);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(toHeaderString() +MsgKey+Msg_Seprator+msg, t);
    }

    public void error(String msg){
        logger.error(toHeaderString()+MsgKey+Msg_Seprator+msg);
    }

    public void error(String msg, Object arg){
        logger.error(toHeaderString()+MsgKey+Msg_Seprator+msg, arg);
    }

    public void error(String msg, Object arg1, Object arg2){
        logger.error(toHeaderString()+MsgKey+Msg_Seprator+msg, arg1, arg2);
    }

    public void error(String msg, Object... arguments) {
        logger.error(toHeaderString()+MsgKey+Msg_Seprator+msg, arguments);
    }

    public void error(String msg, Throwable t){
        logger.error(toHeaderString() +MsgKey+Msg_Seprator+msg, t);
    }

    public void trace(String msg){
        logger.trace(toHeaderString()+MsgKey+Msg_Seprator+msg);
    }

    public void trace(String msg, Object arg){
        logger.trace(toHeaderString()+MsgKey+Msg_Seprator+msg, arg);
    }

    public void trace(String msg, Object arg1, Object arg2){
        logger.trace(toHeaderString() +MsgKey+Msg_Seprator+msg, arg1, arg2);
    }

    public void trace(String msg, Object... arguments){
        logger.trace(toHeaderString()+MsgKey+Msg_Seprator+msg, arguments);
    }


    /**
     * The prefix is built before SLF4J checks the level, so the tags are joined even when trace is
     * disabled.
     */
    public void trace(String msg, Throwable t){
        logger.trace(toHeaderString()+MsgKey+Msg_Seprator+msg, t);
    }

}
