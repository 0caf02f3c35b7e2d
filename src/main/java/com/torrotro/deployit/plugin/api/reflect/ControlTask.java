/*
 * Marks a method as a control task. The label and description are optional: MethodDescriptor uses
 * the method name when the label is empty, and the label when the description is empty.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ControlTask {
    String label() default "";

    String description() default "";
}
