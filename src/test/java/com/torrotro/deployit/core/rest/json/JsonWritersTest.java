package com.torrotro.deployit.core.rest.json;

import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.stub.Server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.MessageBodyWriter;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonWritersTest {

    @SuppressWarnings("unchecked")
    private static <T> JSONObject json(Class<?> writerClass, T value, java.lang.reflect.Type type) throws IOException {
        MessageBodyWriter<T> writer = (MessageBodyWriter<T>) TestServer.context().getBean(writerClass);
        assertTrue(writer.isWriteable(value.getClass(), type, new Annotation[0], MediaType.APPLICATION_JSON_TYPE));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writer.writeTo(value, value.getClass(), type, new Annotation[0], MediaType.APPLICATION_JSON_TYPE, null, out);
        return new JSONObject(out.toString());
    }

    @Test
    void writesDescriptorsPropertyDescriptorsAndMapsOfStrings() throws IOException {
        Descriptor descriptor = Descriptor.of(Server.class);
        JSONObject type = json(DescriptorJsonWriter.class, descriptor, Descriptor.class);
        assertEquals("stub.Server", type.getString("type"));
        assertEquals("udm.Container", type.getJSONArray("interfaces").getString(0));
        assertEquals("Restart", type.getJSONArray("control-tasks").getJSONObject(0).getString("label"));

        PropertyDescriptor password = descriptor.getPropertyDescriptor("password");
        JSONObject property = json(PropertyDescriptorJsonWriter.class, password, PropertyDescriptor.class);
        assertEquals("stub.Server.password", property.getString("fqn"));
        assertTrue(property.getBoolean("password"));

        Map<String, Collection<String>> map = Map.of("read", List.of("Environments"));
        JSONObject written = json(MapStringCollectionJsonWriter.class, map, new GenericType<Map<String, Collection<String>>>() { }.getType());
        assertEquals("Environments", written.getJSONArray("read").getString(0));
    }
}
