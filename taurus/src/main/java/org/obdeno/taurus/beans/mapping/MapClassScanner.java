/*
 * Finds classes under one or more base packages on the classpath using Spring's
 * candidate-component scanning with its default filters off. Only the include and exclude filters
 * added by the caller decide what matches, so they must be added before scan runs. Each match is
 * loaded by name through the default class loader and returned as a Class.
 */
package org.obdeno.taurus.beans.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.TypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class MapClassScanner {
    private final ClassPathScanningCandidateComponentProvider scanner;

    public MapClassScanner(){
        // Passing false turns off the default annotation filters, so with no include filter added
        // nothing is found.
        scanner = new ClassPathScanningCandidateComponentProvider(false);
    }

    public final Collection<Class<?>> scan(String basePackages) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        // Packages may be separated by commas, semicolons or whitespace, e.g. "a.b, c.d" scans a.b
        // and then c.d; a class found under two listed packages is added twice.
        String[] basePackageArray = StringUtils.tokenizeToStringArray(basePackages, ConfigurableApplicationContext.CONFIG_LOCATION_DELIMITERS);
        for (String basePackage : basePackageArray) {
            for (BeanDefinition candidate: scanner.findCandidateComponents(basePackage)) {
                // Spring throws IllegalArgumentException here if the found class name cannot be
                // loaded.
                Class<?> cls = ClassUtils.resolveClassName(candidate.getBeanClassName(),ClassUtils.getDefaultClassLoader());
                classes.add(cls);
            }
        }
        return classes;
    }

    public void addIncludeFilter(TypeFilter typeFilter){
        this.scanner.addIncludeFilter(typeFilter);
    }

    public void addExcludeFilter(TypeFilter typeFilter){
        this.scanner.addExcludeFilter(typeFilter);
    }
}
