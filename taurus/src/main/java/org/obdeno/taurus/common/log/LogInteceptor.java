/*
 * Around advice for methods annotated with org.obdeno.taurus.aop.Log: it logs the method name and
 * each argument at info level, proceeds, then logs the method name again; when the method throws,
 * the exception propagates and no closing line is written.
 */
package org.obdeno.taurus.common.log;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.obdeno.taurus.util.ReflectHelper;

@Aspect
public class LogInteceptor{

    LogHelper logger=LogHelper.getLogger(LogInteceptor.class);

    @Pointcut("@annotation(org.obdeno.taurus.aop.Log)")
    public void aspect(){
    }

    /**
     * 配置环绕通知
     * @param point
     */
    @Around("aspect()")
    public Object checkServiceWithLog(ProceedingJoinPoint point) throws Throwable{
        String methodName=point.getSignature().getName();
        Object[] args = point.getArgs();
        StringBuilder sb=new StringBuilder("开始方法调用,method="+methodName);
        // Each argument gets its own line ending in a newline; the first argument follows the
        // method name with no separator.
        if(args.length>0){
            for(int i=0;i<args.length;i++){
                try{
                    // ReflectHelper.toString renders the argument; if it throws, the argument's
                    // own string form is appended instead.
                    sb.append("参数"+i+"=[").append(ReflectHelper.toString(args[i])).append("]\n");
                }catch(Exception ex){
                    sb.append("参数"+i+"=").append(args[i]).append("]\n");
                }
            }
        }
        logger.getBuilder().info(sb.toString());
        Object result=point.proceed();
        logger.getBuilder().info("结束方法调用,method="+methodName);
        return result;
    }

}
