/*
 * Finds the classes under a package that carry a given annotation. It runs Spring's candidate
 * component scanner with only an annotation filter, then loads each class name it finds through
 * the default class loader.
 */
package com.ro.lib.util.threading;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

public class ClasspathScanner {

    /**
     * Returns the classes under basePackage that carry the annotation.
     */
    public List<Class<?>> scanClasspath(String basePackage, Class<? extends Annotation> annotation) {
        // false turns off the default @Component filters, so only the annotation filter added next
        // selects classes.
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(false);
        provider.addIncludeFilter(new AnnotationTypeFilter(annotation));

        List<Class<?>> classes = new ArrayList<>();
        for (BeanDefinition definition : provider.findCandidateComponents(basePackage)) {
            // The scanner yields names only, so each one is resolved to a Class here.
            classes.add(ClassUtils.resolveClassName(definition.getBeanClassName(), ClassUtils.getDefaultClassLoader()));
        }
        return classes;
    }
}
