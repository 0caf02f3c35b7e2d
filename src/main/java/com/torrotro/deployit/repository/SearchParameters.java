package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** What a repository search looks for: a type (its subtypes included) and a name; an unset one matches all. */
public class SearchParameters {

    private Type type;
    private String name;

    public SearchParameters setType(Type type) {
        this.type = type;
        return this;
    }

    public SearchParameters setName(String name) {
        this.name = name;
        return this;
    }

    boolean matches(ConfigurationItem ci) {
        return (type == null || ci.getType().isSubTypeOf(type)) && (name == null || name.equals(ci.getName()));
    }
}
