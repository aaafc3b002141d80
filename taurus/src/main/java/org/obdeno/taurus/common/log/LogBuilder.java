package org.obdeno.taurus.common.log;

import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class LogBuilder {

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
            sb.append(key + Msg_Seprator + headers.get(key)).append("$$");
        }
        return sb.toString();
    }

    private static Marker statisticsNarker= MarkerFactory.getMarker(STATISTICS_MARKER_NAME);

    public static boolean isStatisticsLog(ILoggingEvent eventObject){
        Marker marker=eventObject.getMarker();
        if(marker!=null && STATISTICS_MARKER_NAME.equals(marker.getName())){
            return true;
        }
        return false;
    }

    public static String getStatisticsIndexTopicName(String topicName){
        return topicName+STATISTICS_SEPATATOR+STATISTICS_MARKER_NAME;
    }

    public LogBuilder tag(String key,String value){
        headers.put(key, value);
        return this;
    }

    public void event(String name){
        logger.info(statisticsNarker,name);
    }

    public void transaction(String name,long time){
        logger.info(statisticsNarker,time+STATISTICS_SEPATATOR+name);
    }

    public void alarm(String paramString){
        this.tag("alarm", "true");
        logger.warn(toHeaderString()+MsgKey+Msg_Seprator+paramString);
    }

    public void info(String paramString){
        logger.info(toHeaderString()+MsgKey+Msg_Seprator+paramString);
    }

    public void info(String paramString, Object paramObject){
        logger.info(toHeaderString() +MsgKey+Msg_Seprator+paramString, paramObject);
    }

    public void info(String paramString, Object paramObject1, Object paramObject2){
        logger.info(toHeaderString() + MsgKey+Msg_Seprator+paramString, paramObject1, paramObject2);
    }

    public void info(String paramString, Object... paramArrayOfObject){
        logger.info(toHeaderString() + MsgKey+Msg_Seprator+paramString, paramArrayOfObject);
    }

    public void info(String paramString, Throwable paramThrowable){
        logger.info(toHeaderString() +MsgKey+Msg_Seprator+paramString, paramThrowable);
    }

    public void debug(String paramString){
        logger.debug(toHeaderString()+MsgKey+Msg_Seprator+paramString);
    }

    public void debug(String paramString, Object paramObject){
        logger.debug(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramObject);
    }

    public void debug(String paramString, Object paramObject1, Object paramObject2){
        logger.debug(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramObject1, paramObject2);
    }

    public void debug(String paramString, Object... paramArrayOfObject){
        logger.debug(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramArrayOfObject);
    }

    public void debug(String paramString, Throwable paramThrowable){
        logger.debug(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramThrowable);
    }

    public void warn(String paramString){
        logger.warn(toHeaderString()+MsgKey+Msg_Seprator+paramString);
    }

    public void warn(String paramString, Object paramObject){
        logger.warn(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramObject);
    }

    public void warn(String paramString, Object paramObject1, Object paramObject2){
        logger.warn(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramObject1, paramObject2);
    }

    public void warn(String paramString, Object... paramArrayOfObject){
        logger.warn(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramArrayOfObject);
    }

    public void warn(String paramString, Throwable paramThrowable) {
        logger.warn(toHeaderString() +MsgKey+Msg_Seprator+paramString, paramThrowable);
    }

    public void error(String paramString){
        logger.error(toHeaderString()+MsgKey+Msg_Seprator+paramString);
    }

    public void error(String paramString, Object paramObject){
        logger.error(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramObject);
    }

    public void error(String paramString, Object paramObject1, Object paramObject2){
        logger.error(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramObject1, paramObject2);
    }

    public void error(String paramString, Object... paramArrayOfObject) {
        logger.error(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramArrayOfObject);
    }

    public void error(String paramString, Throwable paramThrowable){
        logger.error(toHeaderString() +MsgKey+Msg_Seprator+paramString, paramThrowable);
    }

    public void trace(String paramString){
        logger.trace(toHeaderString()+MsgKey+Msg_Seprator+paramString);
    }

    public void trace(String paramString, Object paramObject){
        logger.trace(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramObject);
    }

    public void trace(String paramString, Object paramObject1, Object paramObject2){
        logger.trace(toHeaderString() +MsgKey+Msg_Seprator+paramString, paramObject1, paramObject2);
    }

    public void trace(String paramString, Object... paramArrayOfObject){
        logger.trace(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramArrayOfObject);
    }


    public void trace(String paramString, Throwable paramThrowable){
        logger.trace(toHeaderString()+MsgKey+Msg_Seprator+paramString, paramThrowable);
    }

}
