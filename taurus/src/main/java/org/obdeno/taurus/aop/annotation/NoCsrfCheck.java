/*
 * Runtime-retained marker for methods or classes; ModelAndViewInterceptor skips its POST CSRF
 * token check when a handler method carries it.
 */
package org.obdeno.taurus.aop.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD,ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface NoCsrfCheck {

}
