/*
 * Settings a configuration item field can carry. PropertyDescriptor treats an empty label or
 * description as unset, and also an empty defaultValue; it uses Common as the category when the
 * annotation is absent, which matches the default below.
 */
package com.torrotro.deployit.plugin.api.reflect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** What a configuration item's field cannot say of its property. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    boolean required() default false;

    boolean password() default false;

    boolean hidden() default false;

    String label() default "";

    String description() default "";

    String category() default "Common";

    PropertyDescriptor.Size size() default PropertyDescriptor.Size.DEFAULT;

    String defaultValue() default "";
}
