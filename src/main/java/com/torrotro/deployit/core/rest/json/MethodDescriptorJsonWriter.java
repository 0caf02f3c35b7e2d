/*
 * Emits a single JSON object with the keys name, fqn, label and description, in that order.
 */
package com.torrotro.deployit.core.rest.json;

import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

/** Writes a control task as a JSON object, for {@link DescriptorJsonWriter}. */
public class MethodDescriptorJsonWriter {

    public static void writeJson(MethodDescriptor methodDescriptor, JsonWriter json) {
        // The object is opened and closed here, so the caller's writer must be at a place where a
        // value may go.
        json.object();
        json.key("name").value(methodDescriptor.getName());
        json.key("fqn").value(methodDescriptor.getFqn());
        json.key("label").value(methodDescriptor.getLabel());
        json.key("description").value(methodDescriptor.getDescription());
        json.endObject();
    }
}
