/*
 * Marks a method for TaurusCacheInteceptor, which deletes the key built from id and
 * idFromParamName after the method runs, and also listId when it is set.
 */
package org.obdeno.taurus.cache.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TaurusCacheDelete {

	String id();
	String idFromParamName() default "";
	String listId() default "";
}
