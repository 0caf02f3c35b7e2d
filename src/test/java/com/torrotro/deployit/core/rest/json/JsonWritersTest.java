/*
 * Checks three JSON writers on their own, parsing their output back with org.json: the type
 * descriptor of the stub Server, one of its property descriptors, and a map of string collections.
 */
package com.torrotro.deployit.core.rest.json;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.stub.Server;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonWritersTest {

    @Test
    void writesDescriptorsPropertyDescriptorsAndMapsOfStrings() {
        Descriptor descriptor = Descriptor.of(Server.class);
        // The descriptor JSON lists the implemented interfaces and the control tasks with their
        // labels.
        JSONObject type = new JSONObject(new DescriptorJsonWriter().toJson(descriptor));
        assertEquals("udm.Container", type.getJSONArray("interfaces").getString(0));
        assertEquals("Restart", type.getJSONArray("control-tasks").getJSONObject(0).getString("label"));
        // A password property is marked with a true password flag.
        String password = new PropertyDescriptorJsonWriter().toJson(descriptor.getPropertyDescriptor("password"));
        assertTrue(new JSONObject(password).getBoolean("password"));

        MapStringCollectionJsonWriter maps = new MapStringCollectionJsonWriter();
        // The anonymous GenericType subclass captures the full generic map type, and isWriteable
        // checks that type against the raw HashMap class.
        java.lang.reflect.Type mapType = new GenericType<Map<String, Collection<String>>>() { }.getType();
        assertTrue(maps.isWriteable(HashMap.class, mapType, new Annotation[0], MediaType.APPLICATION_JSON_TYPE));
        // The expected JSON is an exact string, so the key order and array form matter.
        assertEquals("{\"read\":[\"Environments\"]}", maps.toJson(Map.of("read", List.of("Environments"))));
    }
}
