/*
 * Builds a cglib subclass of a service class so that calls to its methods become HTTP POSTs to
 * localhost, in the same way as ServiceProxy does for interfaces. get creates the subclass with a
 * WeService interceptor that remembers the class. intercept lets Object methods run normally.
 * Every other call is posted with a JSON body holding the accepted arguments keyed by parameter
 * name, sent to the joined class and method RequestMapping paths, and the response body is
 * returned as a String.
 */
package org.obdeno.taurus.web.weservice;

import com.alibaba.fastjson.JSONObject;
import com.thoughtworks.paranamer.AnnotationParanamer;
import com.thoughtworks.paranamer.BytecodeReadingParanamer;
import com.thoughtworks.paranamer.CachingParanamer;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.obdeno.taurus.common.BusinessException;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.util.ObjectUtil;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.client.RestTemplate;

public class WeService implements MethodInterceptor {

	private static CachingParanamer cachingParanamer = new CachingParanamer(new AnnotationParanamer(new BytecodeReadingParanamer()));

	private static LocalVariableTableParameterNameDiscoverer localVarDiscover = new LocalVariableTableParameterNameDiscoverer();

	protected static final LogHelper logHelper = LogHelper.getLogger(WeService.class);

	private static RestTemplate tmpl = new RestTemplate();

	/**
	 * The class passed to get; its class-level RequestMapping is read on every intercepted call.
	 */
	private Class<?> clazz;

	public WeService(Class<?> serviceClass) {
		clazz = serviceClass;
	}

	public static <T> T get(Class<T> serviceClass) {
		if (serviceClass == null) {
			NullPointerException e = new NullPointerException("Service class connot be null");
			logHelper.getBuilder().error(e.getMessage(), e);
			throw e;
		}
		Enhancer enhancer = new Enhancer();
		// cglib subclasses the given class, so it must be non-final and have a constructor that
		// Enhancer.create can call without arguments.
		enhancer.setSuperclass(serviceClass);
		enhancer.setCallback(new WeService(serviceClass));
		return (T) enhancer.create();
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		// toString, hashCode, equals 等 Object 的方法不做远程调用
		if (method.getDeclaringClass() == Object.class) {
			// invokeSuper runs the real superclass method, so toString, equals and hashCode behave
			// locally.
			return proxy.invokeSuper(obj, args);
		}

		// args参数加了-parameters编译参数后，可以直接通过反射获取
		List<String> names = new ArrayList<>();
		// Without -parameters, reflection reports names such as arg0 and arg1, and those become
		// the JSON keys.
		for (Parameter arg : method.getParameters()) {
			names.add(arg.getName());
		}

		JSONObject params = new JSONObject();

		for (int i = 0; i < args.length; i++) {
			// Null arguments, and those ObjectUtil.isPrimitive rejects, are left out of the body.
			if (args[i] != null && ObjectUtil.isPrimitive(args[i])) {
				params.put(names.get(i), args[i]);
			}
		}

		// getDeclaredAnnotation ignores inherited annotations, so the mapping must sit directly on
		// the class passed to get.
		RequestMapping clazzAnno = clazz.getDeclaredAnnotation(RequestMapping.class);
		if (clazzAnno == null) {
			throw new BusinessException(clazz.getName() + "没有RequestMapping注解");
		}
		RequestMapping anno = method.getDeclaredAnnotation(RequestMapping.class);
		if (anno == null) {
			throw new BusinessException(clazz.getName() + "." + method.getName() + "没有RequestMapping注解");
		}
		// Only the first path of each annotation is used: a class mapping /order and a method
		// mapping /list give /order/list.
		String url = clazzAnno.value()[0] + anno.value()[0];
		// The response body is returned as a String, so intercepted methods must declare a return
		// type that a String can be cast to.
		return tmpl.postForObject(new URI("http://localhost" + url), params, String.class);
	}

}
