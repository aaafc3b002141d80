/*
 * Runtime administration endpoints under /config. They change or list logback logger levels
 * through Const.LoggerContext, list per-URL call statistics from StatisticsManager.CallChainMap,
 * store dynamic log scripts, evaluate JavaScript through a JSR-223 engine, and update a property
 * through TaurusConfigurer. Each endpoint returns a short string or a JSON array as the response
 * body.
 */
package org.obdeno.taurus.controller;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.servlet.http.HttpServletRequest;

import org.obdeno.taurus.common.StatisticsManager;
import org.obdeno.taurus.common.log.DynamicLogScriptManager;
import org.obdeno.taurus.config.TaurusConfigurer;
import org.obdeno.taurus.controller.base.BaseController;
import org.obdeno.taurus.system.callchain.CallChainNode;
import org.obdeno.taurus.util.Const;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 动态变更配置
 */
@Controller
@RequestMapping("/config")
public class ConfigController extends BaseController {
    private static ScriptEngineManager sm = new ScriptEngineManager();

    /**
     * 动态设置
     *
     * @param name
     * @param level
     * @return
     */
    @ResponseBody
    @RequestMapping("/logger/set")
    public Object setLogger(String name, String level) throws Exception {
        // The cast requires logback to be the logging backend behind Const.LoggerContext.
        LoggerContext context = (LoggerContext) Const.LoggerContext;

        if (StringUtils.isEmpty(name)) {
            return "logger name is required";
        }

        if (StringUtils.isEmpty(level)) {
            return "logger level is required";
        }

        // toLevel ignores case, so "debug" maps to DEBUG; an unknown name falls back to the null
        // default and is rejected.
        Level newLevel = Level.toLevel(level, null);
        if (newLevel == null) {
            return "logger level is invalid";
        }
        // logback's getLogger creates the logger when the name is new, so a level can be set
        // before any code logs under that name.
        Logger log = context.getLogger(name);
        log.setLevel(newLevel);
        return "success";
    }


    @ResponseBody
    @RequestMapping("/logger/list")
    public Object listLogger() throws Exception {
        LoggerContext context = (LoggerContext) Const.LoggerContext;
        // Shows each logger's effective level, which is inherited from an ancestor when none is
        // set directly; ROOT is left out.
        List<Logger> loggers = context.getLoggerList();
        JSONArray arr = new JSONArray();
        for (Logger logger : loggers) {
            JSONObject obj = new JSONObject();
            if ("ROOT".equalsIgnoreCase(logger.getName())) {
                continue;
            }
            obj.put("name", logger.getName());
            obj.put("level", logger.getEffectiveLevel().levelStr);
            arr.add(obj);
        }
        return arr;
    }

    @ResponseBody
    @RequestMapping("/api/list")
    public Object listApi(HttpServletRequest request) throws Exception{
        JSONArray arr = new JSONArray();
        // Produces one entry per URL key, with call count, total time and longest single cost.
        for(String url:StatisticsManager.CallChainMap.keySet()){
            CallChainNode callChainNode = StatisticsManager.CallChainMap.get(url);
            JSONObject obj = new JSONObject();
            obj.put("name",url);
            obj.put("callCount",callChainNode.getCallCount());
            obj.put("totalCost",callChainNode.getTotalTime());
            obj.put("longestCost",callChainNode.getLongestCost());
            arr.add(obj);
        }
        return arr;
    }

    @ResponseBody
    @RequestMapping("/scripts/set")
    public Object set(String logger, String method, String scripts) {
        // Arguments are passed through unchecked, and the reply is always "success".
        DynamicLogScriptManager.setLogScript(logger, method, scripts);
        return "success";
    }


    @ResponseBody
    @RequestMapping("/scripts/run")
    public Object run(String scripts) throws Exception {
        ScriptEngine engine = sm.getEngineByName("JavaScript");
        // The script sees only one extra binding, the engine itself under the name "engine".
        Bindings bindings = prepareBindings(engine);
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
        try {
            // This RuntimeException is not a ScriptException, so it leaves the method as an error
            // instead of being returned as text.
            if (scripts.contains("java.io")) {
                throw new RuntimeException("java.io is forbiden,user sys.io instead");
            }
            // Returns the script's last value as the response body; a ScriptException's message is
            // returned instead.
            return engine.eval(scripts);
        } catch (ScriptException e) {
            return e.getMessage();
        }
    }

    private static Bindings prepareBindings(ScriptEngine engine) {
        Bindings bindings = engine.createBindings();
        bindings.put("engine", engine);
        return bindings;
    }

    //更新配置
    @ResponseBody
    @RequestMapping("/updateConfig")
    public Object updateConfig(String key,String value) {
        // Passes the key and value to TaurusConfigurer and always replies "success".
        TaurusConfigurer.updateProperty(key,value);
        return "success";
    }
}
