/*
 * Renders a PropertyDescriptor as a flat JSON object. When the class is used as a JAX-RS writer,
 * writeTo and toJson build the object in a fresh StringWriter. The package-private static
 * writePropertyDescriptor writes into a JsonWriter that the caller supplies. DescriptorJsonWriter
 * uses that static method to nest each property inside a descriptor's properties array.
 */
package com.torrotro.deployit.core.rest.json;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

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
 * {@link MessageBodyWriter} implementation that writes {@link PropertyDescriptor} instances as JSON documents.
 */
@Component
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces({ MediaType.APPLICATION_JSON })
@SuppressWarnings("UnusedDeclaration")
public class PropertyDescriptorJsonWriter implements MessageBodyWriter<PropertyDescriptor> {

  public PropertyDescriptorJsonWriter() {
  }

  @Override
  public boolean isWriteable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
    // Subclasses also match, whatever the media type.
    return PropertyDescriptor.class.isAssignableFrom(aClass);
  }

  @Override
  public long getSize(PropertyDescriptor input, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
    return -1;
  }

  @Override
  public void writeTo(PropertyDescriptor input, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream outputStream) throws IOException, WebApplicationException {
    // The string is fully built before any byte is written, and it is encoded as UTF-8.
    outputStream.write(toJson(input).getBytes(StandardCharsets.UTF_8));
  }

  @VisibleForTesting
  String toJson(PropertyDescriptor input) {
    StringWriter stringWriter = new StringWriter();
    JsonWriter writer = new JsonWriter(stringWriter);
    writePropertyDescriptor(writer, input);
    return stringWriter.toString();
  }

  // Writes exactly one complete object and returns with the writer just after it, so a caller can
  // keep adding array elements.
  static void writePropertyDescriptor(JsonWriter json, PropertyDescriptor propertyDescriptor) {
    json.object();
    json.key("name").value(propertyDescriptor.getName());
    json.key("fqn").value(propertyDescriptor.getFqn());
    json.key("label").value(propertyDescriptor.getLabel());
    // kind and size are written by their enum constant name.
    json.key("kind").value(propertyDescriptor.getKind().name());
    json.key("description").value(propertyDescriptor.getDescription());
    json.key("category").value(propertyDescriptor.getCategory());
    // These boolean flags are always written, true or false.
    json.key("asContainment").value(propertyDescriptor.isAsContainment());
    json.key("inspection").value(propertyDescriptor.isInspectionProperty());
    json.key("required").value(propertyDescriptor.isRequired());
    json.key("requiredInspection").value(propertyDescriptor.isRequiredForInspection());
    json.key("password").value(propertyDescriptor.isPassword());
    json.key("transient").value(propertyDescriptor.isTransient());
    json.key("size").value(propertyDescriptor.getSize().name());
    json.key("referencedType").value(propertyDescriptor.getReferencedType());
    json.key("default").value(propertyDescriptor.getDefaultValue());
    // hidden appears only when true; a reader should treat a missing key as false.
    if (propertyDescriptor.isHidden()) {
      json.key("hidden").value(true);
    }

		// enumValues is omitted when the list is null or empty, so the key exists only when there
		// are values to list.
		if (!CollectionUtils.isEmpty(propertyDescriptor.getEnumValues())) {
			json.key("enumValues");
			json.array();
			for (String value : propertyDescriptor.getEnumValues()) {
				json.value(value);
			}
			json.endArray();
		}
		json.endObject();
  }

}
