/*
 * Adds around-advice backed by CacheService to methods annotated with TaurusCache or
 * TaurusCacheDelete. For each call it looks the method up on the target's class and builds the key
 * from the static id. When a parameter name is given, it appends that parameter's value, found
 * through Javassist's LocalVariableTable. It then either serves or stores the result, or deletes
 * keys once the method returns. A failure while building the key makes the call run uncached, and
 * the object type passed to CacheService is an empty string in every call.
 */
package org.obdeno.taurus.cache.aop;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;
import javassist.util.proxy.RuntimeSupport;

import org.apache.commons.lang.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.obdeno.taurus.cache.CacheService;
import org.obdeno.taurus.common.log.LogHelper;
import org.springframework.beans.factory.annotation.Autowired;

@Aspect
public class TaurusCacheInteceptor {

	LogHelper logger = LogHelper.getLogger(TaurusCacheInteceptor.class);

    /**
     * Shared by both advice methods; getCtMethod adds a declaring class's path to it the first
     * time the pool cannot find that class.
     */
    private ClassPool pool = ClassPool.getDefault();

    @Autowired
    private CacheService cacheService;
	
	@Pointcut("@annotation(org.obdeno.taurus.cache.aop.TaurusCache)")
	public void aspect() {}
	
	@Around("aspect()")
	public Object cacheResult(ProceedingJoinPoint point) throws Throwable {

		Object target = point.getTarget();
		String methodName = point.getSignature().getName();
		Object[] args = point.getArgs();
		Class<?>[] parameterTypes = ((MethodSignature) point.getSignature()).getMethod().getParameterTypes();
		
		Method method = null;
        String objType = "";
        String id = "";
		TaurusCache cacheInfo = null;
		
		try {
			//这里的信息也可以缓存
			method = target.getClass().getMethod(methodName, parameterTypes);
			cacheInfo = method.getAnnotation(TaurusCache.class);
			
			//以下反射拼装缓存id
            CtMethod cm = getCtMethod(method);

            id = cacheInfo.id();
            String idParamName = cacheInfo.idFromParamName();
            if(StringUtils.isNotEmpty(idParamName)){
            	// Example: id "user", idFromParamName "userId" and argument 42 give "user:42"; an
            	// unmatched name gives "user:" and a null argument gives "user:null".
            	id = id + ":" + getMethodParamValue(cm, idParamName, args);
            }
            
		} catch (Exception ex) {
			logger.getBuilder().warn("读取缓存失败", ex);
			return point.proceed(); //直接执行方法
		}

		Object data = null;
		try {
			// If the read throws, the method runs and its result is not stored.
			data = getFromCache(method,objType,id);
		} catch (Exception ex) {
			return point.proceed();
		}

		// Any null from getFromCache counts as a miss.
		if (data != null) {
			return data;
		}else{
			Object result = point.proceed();
			// Null results are never stored, so calls that return null reach the method each time.
			if(result != null){
				//字符串和byte[]原样存入, 其他以json字符串存入缓存，由读取方按返回值类型转换
				cacheService.set(objType, id, result instanceof String || result instanceof byte[] ? result : JSON.toJSONString(result), cacheInfo.cacheTime());
			}
			return result;
		}
	}
	
	@Pointcut("@annotation(org.obdeno.taurus.cache.aop.TaurusCacheDelete)")
	public void aspectOnDelete() {}
	
	@Around("aspectOnDelete()")
	public Object deleteCache(ProceedingJoinPoint point) throws Throwable {

		Object target = point.getTarget();
		String methodName = point.getSignature().getName();
		Object[] args = point.getArgs();
		Class<?>[] parameterTypes = ((MethodSignature) point.getSignature()).getMethod().getParameterTypes();
		
		Method method = null;
        String objType = "";
        String id = "";
        String listId = null;
		
		try {
			//这里的信息也可以缓存
			method = target.getClass().getMethod(methodName, parameterTypes);
			TaurusCacheDelete annotation = method.getAnnotation(TaurusCacheDelete.class);
			
            CtMethod cm = getCtMethod(method);

            id = annotation.id();
            String idParamName = annotation.idFromParamName();
            if(StringUtils.isNotEmpty(idParamName)){
            	id = id + ":" + getMethodParamValue(cm, idParamName, args);
            }
            // The list key is deleted exactly as written, with no parameter value appended.
            listId = annotation.listId();
		} catch (Exception ex) {
			logger.getBuilder().warn("读取缓存失败", ex);
			return point.proceed(); //直接执行方法
		}

		// Keys are deleted only after the method returns; if it throws, the exception propagates
		// and nothing is deleted.
		Object result = point.proceed();
		cacheService.del(objType, id);
		if(StringUtils.isNotEmpty(listId)){
			cacheService.del(objType, listId);
		}
		
		return result;
	}
	
	/**
	 * Picks the read by the declared return type: String and byte[] come back as stored by
	 * cacheResult, and other types are parsed from the stored JSON. If parsing throws, the value
	 * is read again through getObject for entries stored as objects.
	 */
	private Object getFromCache(Method method, String objType, String id){
		if(method.getReturnType().equals(String.class)){
			return cacheService.getString(objType, id); //返回string
		}else if(method.getReturnType().equals(byte[].class)){
			return cacheService.getData(objType, id);
		}else {
			//缓存中存的是json字符串，按方法返回值类型转回对象
			try{
				String json = cacheService.getString(objType, id);
				return JSON.parseObject(json,method.getReturnType());
			}catch(Exception ex){
				return cacheService.getObject(method.getReturnType(),objType, id); //兼容按对象存储的缓存
			}
		}
	}
	
	/**
	 * The called overload as Javassist reads it; a class's path is appended once, when the pool
	 * cannot find the class yet.
	 */
	private CtMethod getCtMethod(Method method) throws NotFoundException {
		if (pool.find(method.getDeclaringClass().getName()) == null) {
			pool.appendClassPath(new ClassClassPath(method.getDeclaringClass()));
		}
		CtClass cc = pool.getCtClass(method.getDeclaringClass().getName());
		// makeDescriptor selects the exact overload from the reflected types; a NotFoundException
		// here reaches the callers' catch blocks, which run the method uncached.
		return cc.getMethod(method.getName(), RuntimeSupport.makeDescriptor(method));
	}

	/**
	 * Matches the name against local variable entries, skipping entry 0 (this) for instance
	 * methods. Example: instance method save(String name, Long id) with name "id" checks entries 1
	 * and 2 and returns args[1] as text. It returns "" when no parameter matches.
	 */
	private String getMethodParamValue(CtMethod cm, String name, Object[] args){
		MethodInfo methodInfo = cm.getMethodInfo();
        //非静态方法的局部变量表第0位是this
        int pos = Modifier.isStatic(cm.getModifiers()) ? 0 : 1;
        CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
        LocalVariableAttribute attr = (LocalVariableAttribute)codeAttribute.getAttribute("LocalVariableTable");
        for (int i = 0; i < args.length; i++) {
            int index = i + pos;
            if(attr.variableName(index).equals(name)){
            	return (args[i] == null ? null : (args[i] + "")); 
            }
        }
        return "";
	}
}
