package com.torrotro.deployit.core.rest.resteasy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A resource method marked with this gets a fresh work dir with this prefix in {@link WorkdirHolder}. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Workdir {
    String prefix();
}
