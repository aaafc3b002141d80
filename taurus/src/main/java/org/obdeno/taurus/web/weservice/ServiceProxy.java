/*
 * Builds a JDK dynamic proxy for a service interface that turns each method call into an HTTP POST
 * to localhost. Each call collects the non-null arguments accepted by ObjectUtil.isPrimitive into
 * a JSON body keyed by parameter name. It joins the first RequestMapping path of the interface
 * with that of the method, posts the body and returns the response body as a String.
 */
package org.obdeno.taurus.web.weservice;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.obdeno.taurus.common.BusinessException;
import org.obdeno.taurus.common.log.LogHelper;
import org.obdeno.taurus.util.ObjectUtil;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.client.RestTemplate;

public class ServiceProxy {

	protected static final LogHelper logHelper = LogHelper.getLogger(ServiceProxy.class);

	private static RestTemplate tmpl = new RestTemplate();

	public static <T> T newProxy(final Class<T> serviceClass) {
		if (serviceClass == null) {
			NullPointerException e = new NullPointerException("Service class connot be null");
			logHelper.getBuilder().error(e.getMessage(), e);
			throw e;
		}
		// Proxy.newProxyInstance accepts only interfaces, so serviceClass must be an interface.
		return (T) Proxy.newProxyInstance(WeService.class.getClassLoader(), new Class<?>[] { serviceClass }, new InvocationHandler() {

			@Override
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

				// args参数加了-parameters编译参数后，可以直接通过反射获取
				List<String> names = new ArrayList<>();
				// Without -parameters, reflection reports names such as arg0 and arg1, and those
				// become the JSON keys.
				for (Parameter arg : method.getParameters()) {
					names.add(arg.getName());
				}

				JSONObject params = new JSONObject();

				// args is null for methods without parameters
				for (int i = 0; args != null && i < args.length; i++) {
					// Null arguments, and those ObjectUtil.isPrimitive rejects, are left out of
					// the body.
					if (args[i] != null && ObjectUtil.isPrimitive(args[i])) {
						params.put(names.get(i), args[i]);
					}
				}

				// Both annotations are checked on every call, after the parameters have been
				// collected.
				RequestMapping clazzAnno = serviceClass.getDeclaredAnnotation(RequestMapping.class);
				if (clazzAnno == null) {
					throw new BusinessException(serviceClass.getName() + "没有RequestMapping注解");
				}
				RequestMapping anno = method.getDeclaredAnnotation(RequestMapping.class);
				if (anno == null) {
					throw new BusinessException(serviceClass.getName() + "." + method.getName() + "没有RequestMapping注解");
				}
				// Only the first path of each annotation is used: a class mapping /user and a
				// method mapping /get give /user/get.
				String url = clazzAnno.value()[0] + anno.value()[0];
				// The result is always a String, so the interface method must declare a return
				// type that a String can be cast to.
				return tmpl.postForObject(new URI("http://localhost" + url), params, String.class);
			}
		});
	}

}
