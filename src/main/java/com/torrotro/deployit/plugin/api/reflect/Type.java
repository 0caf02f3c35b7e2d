package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * The type of a configuration item: the last segment of its class's package and its simple name
 * ({@code udm.Environment}). A name that no class on the class path carries is still a Type, without a descriptor.
 */
public final class Type {

    private static Map<String, Class<?>> classes;

    private final String name;

    private Type(String name) {
        this.name = name;
    }

    public static Type valueOf(Class<?> clazz) {
        return new Type(nameOf(clazz));
    }

    public static Type valueOf(String name) {
        return new Type(name);
    }

    private static String nameOf(Class<?> clazz) {
        String pkg = clazz.getPackage().getName();
        return pkg.substring(pkg.lastIndexOf('.') + 1) + "." + clazz.getSimpleName();
    }

    private static synchronized Map<String, Class<?>> classes() {
        if (classes == null) {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
                @Override
                protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                    return true;
                }
            };
            scanner.addIncludeFilter(new AssignableTypeFilter(ConfigurationItem.class));
            Map<String, Class<?>> found = new HashMap<>();
            for (BeanDefinition definition : scanner.findCandidateComponents("com.torrotro")) {
                Class<?> clazz = ClassUtils.resolveClassName(definition.getBeanClassName(), Type.class.getClassLoader());
                found.put(nameOf(clazz), clazz);
            }
            classes = found;
        }
        return classes;
    }

    /** Every configuration item class (and interface) on the class path, by type name. */
    public static Map<String, Class<?>> allClasses() {
        return Collections.unmodifiableMap(classes());
    }

    /** The class of this type, or null when no configuration item class carries its name. */
    public Class<?> getTypeClass() {
        return classes().get(name);
    }

    public Descriptor getDescriptor() {
        Class<?> clazz = getTypeClass();
        return clazz == null ? null : Descriptor.of(clazz);
    }

    /** Whether this type is the given type or one below it. */
    public boolean isSubTypeOf(Type other) {
        Class<?> mine = getTypeClass();
        Class<?> theirs = other.getTypeClass();
        return equals(other) || mine != null && theirs != null && theirs.isAssignableFrom(mine);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && ((Type) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
