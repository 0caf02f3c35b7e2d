/*
 * Serializes a type Descriptor into one JSON object for JAX-RS responses. isWriteable claims any
 * Descriptor subtype, and writeTo builds the whole document in memory through toJson before
 * writing it as UTF-8. writeJson writes the scalar fields first, then the properties, interfaces
 * and superTypes arrays, then control-tasks when there are any. It hands each property to
 * PropertyDescriptorJsonWriter and each control task to MethodDescriptorJsonWriter. Because
 * writeJson takes the caller's JsonWriter, a caller can embed the object in a larger document.
 */
package com.torrotro.deployit.core.rest.json;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.MethodDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * {@link MessageBodyWriter} implementation that writes {@link Descriptor} instances as JSON documents.
 */
@Component
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces({ MediaType.APPLICATION_JSON })
@SuppressWarnings("UnusedDeclaration")
public class DescriptorJsonWriter implements MessageBodyWriter<Descriptor> {

  public DescriptorJsonWriter() {
  }

  @Override
  public boolean isWriteable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
    // The match uses only the runtime class; the generic type, annotations and media type are
    // ignored.
    return Descriptor.class.isAssignableFrom(aClass);
  }

  @Override
  public long getSize(Descriptor descriptor, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
    // Returning -1 tells JAX-RS that the length is not known in advance.
    return -1;
  }

  @Override
  public void writeTo(Descriptor descriptor, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream outputStream) throws IOException, WebApplicationException {
    // The JSON is complete as a String before any byte reaches the stream, so a failure inside
    // toJson writes nothing.
    outputStream.write(toJson(descriptor).getBytes(StandardCharsets.UTF_8));
  }

  @VisibleForTesting
  String toJson(Descriptor descriptor) {
    StringWriter stringWriter = new StringWriter();
    JsonWriter writer = new JsonWriter(stringWriter);
    writeJson(descriptor, writer);
    return stringWriter.toString();
  }

  // Opens and closes exactly one object on the given writer, so it can be called while the writer
  // sits inside an array or after a key.
  public void writeJson(Descriptor descriptor, JsonWriter json) {
      json.object();
      json.key("type").value(descriptor.getType().toString());
      // deployableType, containerType and icon are left out entirely when null, not written as
      // null.
      if (descriptor.getDeployableType() != null) {
          json.key("deployableType").value(descriptor.getDeployableType().toString());
      }
      if (descriptor.getContainerType() != null) {
          json.key("containerType").value(descriptor.getContainerType().toString());
      }
      json.key("virtual").value(descriptor.isVirtual());
      if (descriptor.getIcon() != null) {
          json.key("icon").value(descriptor.getIcon());
      }
      // root also needs a non-empty name, so an empty root name omits the key.
      if (descriptor.getRootName() != null && !descriptor.getRootName().isEmpty()) {
          json.key("root").value(descriptor.getRootName());
      }
      // description is written unconditionally, unlike the optional keys above.
      json.key("description").value(descriptor.getDescription());
      writePropertyDescriptors(json, descriptor);
      writeInterfaces(json, descriptor);
      writeSuperClasses(json, descriptor);
      writeControlTasks(descriptor, json);
      json.endObject();
  }

  private void writeControlTasks(Descriptor descriptor, JsonWriter json) {
      // CollectionUtils.isEmpty treats null and empty alike, so either case omits the
      // control-tasks key altogether.
      if (!CollectionUtils.isEmpty(descriptor.getControlTasks())) {
          json.key("control-tasks");
          json.array();
          for (MethodDescriptor controlTask : descriptor.getControlTasks()) {
              MethodDescriptorJsonWriter.writeJson(controlTask, json);
          }
          json.endArray();
      }
  }

  private void writeSuperClasses(JsonWriter json, Descriptor descriptor) {
    final List<com.torrotro.deployit.plugin.api.reflect.Type> superTypes = descriptor.getSuperClasses();
    // superTypes is always present; a descriptor with no super classes yields "superTypes": [].
    json.key("superTypes");
    json.array();
    for (com.torrotro.deployit.plugin.api.reflect.Type type : superTypes) {
      json.value(type.toString());
    }
    json.endArray();
  }

  private void writeInterfaces(JsonWriter json, Descriptor descriptor) {
    // interfaces come from a Set, so their order in the array follows that set's iteration order.
    final Set<com.torrotro.deployit.plugin.api.reflect.Type> interfaces = descriptor.getInterfaces();
    json.key("interfaces");
    json.array();
    for (com.torrotro.deployit.plugin.api.reflect.Type type : interfaces) {
      json.value(type.toString());
    }
    json.endArray();
  }

  // Each property becomes a nested object, written in the order getPropertyDescriptors returns
  // them; an empty list still gives "properties": [].
  private static void writePropertyDescriptors(JsonWriter json, Descriptor descriptor) {
    json.key("properties");
    json.array();
    for (PropertyDescriptor pd : descriptor.getPropertyDescriptors()) {
      PropertyDescriptorJsonWriter.writePropertyDescriptor(json, pd);
    }
    json.endArray();
  }
}
