/*
 * Logback context listener that, on start, reads logback.xml from the classpath and collects the
 * ${...} property names it references. When the config center is chosen, it replaces each of those
 * context properties with the config center's value, using the current property as the default.
 * The config center is used when ConfigHelper.getConfigType() is "remote", skipped when it is
 * "local", and otherwise used only when JVMUtil.isDebug() is false. The context is also published
 * in Const.LoggerContext.
 */
package org.obdeno.taurus.common.log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.LoggerContextListener;
import ch.qos.logback.core.Context;
import ch.qos.logback.core.spi.ContextAwareBase;
import ch.qos.logback.core.spi.LifeCycle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.obdeno.taurus.config.ConfigHelper;
import org.obdeno.taurus.util.Const;
import org.obdeno.taurus.util.JVMUtil;

/**
 * 启动时从配置中心加载logback.xml中引用的配置项
 *
 */
public class LoggerStartupListener extends ContextAwareBase implements
        LoggerContextListener, LifeCycle {
    private boolean started = false;

    @Override
    public void start() {
        // started is set only by onStart, so start returns at once after the context has reported
        // its start.
        if (started)
            return;
        Context context = getContext();
        Const.LoggerContext = context;
        Set<String> keys=parseKeys();

        //用配置中心的值替换logback.xml中的占位属性
        boolean useConfigCenter=false;
        if("remote".equals(ConfigHelper.getConfigType())){
            useConfigCenter=true;
        }else if("local".equals(ConfigHelper.getConfigType())){
            useConfigCenter=false;
        }else if(!JVMUtil.isDebug()){
           useConfigCenter=true;
        }

        if(useConfigCenter){
            for(String key:keys){
                // A property not defined in the context gives null here, which is then passed as
                // the default.
                String defaultValue=context.getProperty(key);
                String value=ConfigHelper.getInstance().getConfigItem(key,defaultValue);
                context.putProperty(key, value);
                // Printed to standard output rather than through logback.
                System.out.println("加载配置项[配置中心] >>> "+"key["+key + "],value["+value +"]");
            }
            return ;
        }
    }

    @Override
    public void stop() {
        // NOP
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public boolean isResetResistant() {
        // Returning true keeps this listener registered when the context is reset.
        return true;
    }

    @Override
    public void onStart(LoggerContext context) {
        started = true;
    }

    @Override
    public void onReset(LoggerContext context) {
        // do nothing
    }

    @Override
    public void onStop(LoggerContext context) {
        // do nothing
    }

    @Override
    public void onLevelChange(Logger logger, Level level) {
        // do nothing
    }

    private Set<String> parseKeys(){
        Map<String,String> keys=new HashMap<String,String>();
        try {
            // Matches names made of letters and dots, with optional trailing spaces inside the
            // braces: "${log.path}" and "${log.path }" both yield "log.path", while names with
            // digits, underscores or dashes are not matched.
            Pattern pattern = Pattern.compile("\\$\\{([A-Za-z.]+\\s*)\\}");
            InputStreamReader in = new InputStreamReader(this.getClass()
                    .getClassLoader().getResourceAsStream("logback.xml"));
            BufferedReader read = new BufferedReader(in);
            String s;
            while ((s = read.readLine()) != null) {
                Matcher matcher = pattern.matcher(s);
                while (matcher.find()) {
                    // The map acts as a set, so a name referenced several times is collected once.
                    keys.put(matcher.group(1).trim(), matcher.group(1).trim());
                }
            }
            read.close();

        } catch (IOException e) {

            // On a read error the names found so far are still returned.
            e.printStackTrace();
        }
        return keys.keySet();
    }

}
