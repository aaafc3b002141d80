/*
 * Wraps methods of types annotated with Statistic. Before each call it looks up a script
 * registered under "class:method" in DynamicLogScriptManager and evaluates it in a shared
 * JavaScript engine. After the call it logs the elapsed milliseconds as a statistics transaction
 * and adds a node to the current thread's CallChain. The outermost intercepted call on a thread
 * creates the chain in StatisticsManager.callHierarchy and removes it when it finishes, so nested
 * intercepted calls all add to that one chain.
 */
package org.obdeno.taurus.aop.interceptor;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.obdeno.taurus.common.StatisticsManager;
import org.obdeno.taurus.common.log.DynamicLogScriptManager;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.system.callchain.CallChain;
import org.obdeno.taurus.system.callchain.CallChainNode;
import org.springframework.util.StringUtils;

/**
 * 动态脚本的拦截器
 */
@Aspect
public class LombokInterceptor {

    protected final static LogHelper Logger=LogHelper.getLogger(LombokInterceptor.class);

    /**
     * @Statistic类的每次方法调用：调用前beforeCall，调用后afterCall；最外层调用开始和结束当前线程的调用链
     */
    @Around("@within(org.obdeno.taurus.aop.interceptor.Statistic)")
    public Object statistic(ProceedingJoinPoint point) throws Throwable {
        // The runtime class of the target object is used, which can be a subclass of the annotated
        // type, and it keys both the script lookup and the logged name.
        String callerClass = point.getTarget().getClass().getName();
        String callerMethod = point.getSignature().getName();
        long startTime = System.currentTimeMillis();
        // Only the call that finds no chain owns it; inner calls see the existing chain and leave
        // it in place.
        boolean outermost = StatisticsManager.callHierarchy.get() == null;
        if (outermost) {
            StatisticsManager.callHierarchy.set(new CallChain());
        }
        // afterCall sits in finally, so the timing and the chain node are recorded even when
        // proceed throws, and the chain is removed only after the outermost call has added its own
        // node.
        try {
            beforeCall(callerClass, callerMethod, startTime);
            return point.proceed();
        } finally {
            afterCall(callerClass, callerMethod, startTime);
            if (outermost) {
                StatisticsManager.callHierarchy.remove();
            }
        }
    }

    /**
     * 执行日志拦截器，触发脚本调用
     * @param callerClass
     * @param callerMethod
     * @param startTime
     */
    public static void beforeCall(String callerClass,String callerMethod,long startTime) {
        // The ':' separator matches DynamicLogScriptManager.setLogScript, e.g. class com.a.Svc and
        // method run give the key "com.a.Svc:run".
        String caller= callerClass+ ":"+callerMethod;
        String dynamicScripts=DynamicLogScriptManager.getScript(caller);
        // A null or empty result means no script is registered, so nothing is evaluated.
        if(!StringUtils.isEmpty(dynamicScripts)){
            runScript(dynamicScripts);
        }
    }

    /**
     * 记录方法耗时，并加入当前线程的调用链
     * @param callerClass
     * @param callerMethod
     * @param startTime
     * @return
     */
    public static boolean afterCall(String callerClass,String callerMethod,long startTime){
        long cost = System.currentTimeMillis()-startTime;
        String name=getName(callerClass,callerMethod);
        // Written under the statistics marker as "<cost>_<class>.<method>", e.g. 12 ms for
        // com.a.Svc.run gives "12_com.a.Svc.run".
        Logger.getBuilder().transaction(name, cost);
        // 保留调用链路
        CallChain callChain= StatisticsManager.callHierarchy.get();
        // No node is recorded when no chain exists on this thread.
        if(callChain!=null){
            CallChainNode callChainNode=new CallChainNode();
            callChainNode.setMethodPath(name);
            callChainNode.setMethodName(callerMethod);
            callChainNode.setTotalTime(cost);
            callChain.add(callChainNode);
        }
        return true;
    }

    private static String getName(String callerClass, String callerMethod){
        return callerClass+"."+ callerMethod;
    }


    // 脚本执行引擎
    private static ScriptEngineManager sm = new ScriptEngineManager();
    /**
     * One engine and its bindings serve every script run from every thread.
     */
    private static ScriptEngine engine = sm.getEngineByName("JavaScript");
    static {
        // Scripts can reach the engine itself through the name "engine".
        Bindings bindings = engine.createBindings();
        bindings.put("engine",engine);
        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
    }

    /**
     * 执行日志切面脚本
     * @param scripts
     */
    private static void runScript(String scripts){
        try{
            // Script text containing "java.io" is refused before evaluation; the exception thrown
            // here is caught just below, so it only reaches the debug log.
            if (scripts.contains("java.io")){
                throw new RuntimeException("java.io is forbiden,user sys.io instead");
            }
            engine.eval(scripts);
        }catch(ScriptException | RuntimeException ex){
            Logger.getBuilder().debug("fail when running script : "+scripts,ex);
        }
    }

}
