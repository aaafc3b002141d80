/*
 * Builds a lookup from request URL to the Shiro permission strings that a controller method
 * requires. run() scans every Spring bean annotated with @Controller. For each public method that
 * has both @RequiresPermissions and a method-level @RequestMapping, it joins the class-level
 * mapping to the method-level mapping to form the URL. The results go into a static map that
 * getMethodReuiredPermissions reads, so lookups return nothing until run() has executed.
 */
package org.obdeno.taurus.shiro.permission;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.obdeno.taurus.system.ResourceBooter;
import org.obdeno.taurus.util.Const;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * 注解权限管理器
 * <p/>
 * 操作步骤: 1.使用RequiresPermissions和RequestMapping 注解的方式标识需要权限的url
 * 2.加载并解析所有Controller类 3.保存url和权限标识字符串数组的映射关系 4.根据url map到权限标识字符串数组
 */
public class AnnotationPermissionManager extends ResourceBooter {
    /**
     * Shared by every instance because it is static. The key is the class mapping followed by the
     * method mapping, with nothing inserted between them.
     */
    private static Map<String, String[]> map = new HashMap<String, String[]>();

    @Override
    protected void run() {
        Map<String, Object> controllers = Const.Web_Application_context
                .getBeansWithAnnotation(Controller.class);
        for (Object controller : controllers.values()) {
            processController(controller);
        }
    }

    private void processController(Object controller) {
        // getMethods returns public methods only, including inherited ones, so non-public handler
        // methods are never registered.
        Method[] methods = controller.getClass().getMethods();
        for (Method m : methods) {
            RequiresPermissions anno = m
                    .getAnnotation(RequiresPermissions.class);
            if (anno != null) {
                String[] perms = anno.value();
                RequestMapping methodMapp = m
                        .getAnnotation(RequestMapping.class);
                if (methodMapp != null && methodMapp.value().length != 0) {
                    // Only the first value of each mapping is used, e.g. class "/user" and method
                    // "/list" give the key "/user/list". A method whose class has no
                    // @RequestMapping value is skipped.
                    String methodMapping = methodMapp.value()[0];
                    RequestMapping classAnno = controller.getClass()
                            .getAnnotation(RequestMapping.class);
                    if (classAnno != null && classAnno.value().length != 0) {
                        String classMapping = classAnno.value()[0];
                        map.put(classMapping + methodMapping, perms);
                    }

                }
            }
        }

    }

    /**
     * Needs an exact string match on the URL. Returns null for any URL that was not registered.
     */
    public static String[] getMethodReuiredPermissions(String url) {
        return map.get(url);
    }
}
