/*
 * Identifies a configuration item by its id and, optionally, its type; XStream writes the id as an
 * XML attribute.
 */
package com.torrotro.deployit.engine.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.torrotro.deployit.plugin.api.reflect.Type;

@XStreamAlias("ci")
public record ConfigurationItemId(@XStreamAsAttribute String id, Type type) {

    /**
     * Builds an id with no type, for callers that know only the id.
     */
    public static ConfigurationItemId valueOf(String id) {
        return new ConfigurationItemId(id, null);
    }

    public String getId() {
        return id;
    }
}
