/*
 * Reads a configuration item class by reflection and keeps the result, one Descriptor per class in
 * a shared cache. The constructor collects properties from the instance fields of the class and
 * its superclasses, and control tasks from its public methods annotated with ControlTask. The
 * remaining methods work things out on demand: the type arguments given to Deployed, the
 * ConfigurationItem interfaces, the superclass chain, and new instances.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** What a configuration item class declares: its properties from its fields, its control tasks, its place in the type tree. */
public class Descriptor {

    /**
     * Shared cache of descriptors, safe to use from several threads; the fields are read once per
     * class.
     */
    private static final Map<Class<?>, Descriptor> DESCRIPTORS = new ConcurrentHashMap<>();

    private final Class<?> clazz;
    private final List<PropertyDescriptor> properties = new ArrayList<>();
    private final List<MethodDescriptor> controlTasks = new ArrayList<>();

    private Descriptor(Class<?> clazz) {
        // Assigned first because getType, called below, reads it.
        this.clazz = clazz;
        List<Class<?>> hierarchy = new ArrayList<>();
        // Walks up from the class and stops before BaseConfigurationItem and Object, so their
        // fields are never properties. Adding at index 0 puts the topmost class first.
        for (Class<?> c = clazz; c != null && c != BaseConfigurationItem.class && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        for (Class<?> c : hierarchy) {
            for (Field field : c.getDeclaredFields()) {
                // Static and compiler-generated fields are skipped. A field without @Property
                // still becomes a property that uses default settings.
                if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                    properties.add(new PropertyDescriptor(getType(), field));
                }
            }
        }
        // getMethods returns only public methods, inherited ones included, so a non-public method
        // annotated with @ControlTask is never found.
        for (Method method : clazz.getMethods()) {
            ControlTask controlTask = method.getAnnotation(ControlTask.class);
            if (controlTask != null) {
                controlTasks.add(new MethodDescriptor(getType(), method.getName(), controlTask));
            }
        }
    }

    public static Descriptor of(Class<?> clazz) {
        // The first call for a class builds its descriptor; later calls return the cached one.
        return DESCRIPTORS.computeIfAbsent(clazz, Descriptor::new);
    }

    public Type getType() {
        return Type.valueOf(clazz);
    }

    public Type getDeployableType() {
        return deployedArgument(0);
    }

    public Type getContainerType() {
        return deployedArgument(1);
    }

    /** The class argument of Deployed<D, C> at the index, as a subclass gives it. */
    private Type deployedArgument(int index) {
        for (Class<?> c = clazz; c != null && c != Deployed.class; c = c.getSuperclass()) {
            if (c.getGenericSuperclass() instanceof ParameterizedType && c.getSuperclass() == Deployed.class) {
                return Type.valueOf((Class<?>) ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[index]);
            }
        }
        return null;
    }

    public boolean isVirtual() {
        // An abstract class counts as virtual, and newInstance cannot create it.
        return Modifier.isAbstract(clazz.getModifiers());
    }

    public String getIcon() {
        return null;
    }

    public String getRootName() {
        return null;
    }

    public String getDescription() {
        return "Description of " + getType();
    }

    public List<PropertyDescriptor> getPropertyDescriptors() {
        return properties;
    }

    /**
     * Linear search in the property order, superclass fields first; the first field with the name
     * wins, and an unknown name gives null.
     */
    public PropertyDescriptor getPropertyDescriptor(String name) {
        for (PropertyDescriptor property : properties) {
            if (property.getName().equals(name)) {
                return property;
            }
        }
        return null;
    }

    /**
     * Collects interfaces from the class and from each superclass. The LinkedHashSet drops an
     * interface reached twice and keeps the order in which interfaces were first found.
     */
    public Set<Type> getInterfaces() {
        Set<Type> interfaces = new LinkedHashSet<>();
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            addInterfaces(c, interfaces);
        }
        return interfaces;
    }

    /**
     * Recurses into super-interfaces as well, but adds only interfaces assignable to
     * ConfigurationItem, ConfigurationItem itself included.
     */
    private static void addInterfaces(Class<?> c, Set<Type> interfaces) {
        for (Class<?> i : c.getInterfaces()) {
            if (ConfigurationItem.class.isAssignableFrom(i)) {
                interfaces.add(Type.valueOf(i));
            }
            addInterfaces(i, interfaces);
        }
    }

    public List<Type> getSuperClasses() {
        List<Type> superClasses = new ArrayList<>();
        // Nearest superclass first, stopping before Object. Unlike the property walk, this list
        // includes BaseConfigurationItem.
        for (Class<?> c = clazz.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
            superClasses.add(Type.valueOf(c));
        }
        return superClasses;
    }

    public List<MethodDescriptor> getControlTasks() {
        return controlTasks;
    }

    public ConfigurationItem newInstance(String id) {
        try {
            // Needs an accessible no-argument constructor. An abstract class, a missing or
            // inaccessible constructor, or a constructor that throws ends up as the
            // IllegalArgumentException below.
            ConfigurationItem ci = (ConfigurationItem) clazz.getDeclaredConstructor().newInstance();
            ci.setId(id);
            return ci;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an item of type " + getType(), e);
        }
    }
}
