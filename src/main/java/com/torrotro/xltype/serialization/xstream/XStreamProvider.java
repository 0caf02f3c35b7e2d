package com.torrotro.xltype.serialization.xstream;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a Spring bean that the XML provider registers with XStream; tagName is read as the readable class. */
@Retention(RetentionPolicy.RUNTIME)
public @interface XStreamProvider {
    String tagName();

    Class<?> readable();
}
