/*
 * Writes a Map from String keys to collections of Strings as a JSON object whose values are string
 * arrays, for example {"a": ["x", "y"]}. isWriteable inspects the declared generic type so that
 * the writer claims only that shape. writeTo renders the map through toJson and then writes the
 * result as UTF-8 bytes.
 */
package com.torrotro.deployit.core.rest.json;

import com.google.common.annotations.VisibleForTesting;
import com.torrotro.xltype.serialization.json.JsonWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.stereotype.Component;

/**
 * {@link MessageBodyWriter} implementation that generates JSON maps which values are collection of strings.
 */
@Component
@Provider
@Consumes(MediaType.APPLICATION_JSON)
@Produces({MediaType.APPLICATION_JSON})
@SuppressWarnings("UnusedDeclaration")
public class MapStringCollectionJsonWriter implements MessageBodyWriter<Map<String, Collection<String>>> {

    public MapStringCollectionJsonWriter() {
    }

    @Override
    public boolean isWriteable(Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // type is a map
        // type is parameterized
        // parameters are string, collection of strings
        if (!mediaType.toString().contains(MediaType.APPLICATION_JSON) ||
                !Map.class.isAssignableFrom(aClass) ||
                !(type instanceof ParameterizedType)) {
            // Rejects a media type whose text lacks application/json, a class that is not a Map,
            // and a raw Map that has no type arguments.
            return false;
        }
        ParameterizedType parametrizedType = (ParameterizedType) type;

        Type[] types = parametrizedType.getActualTypeArguments();

        // The first type argument is the key type and is cast to a plain Class.
        Class<?> typeKey = (Class<?>) types[0];

        // The value type must itself be generic, so a map whose value is a raw List is rejected
        // here.
        if (!(types[1] instanceof ParameterizedType)) {
            return false;
        }

        ParameterizedType parametrizedTypeValue = (ParameterizedType) types[1];
        Class<?> typeValue = (Class<?>) parametrizedTypeValue.getRawType();
        // The element type of the value collection; for a value written as List<? extends String>
        // this is a wildcard, not a Class, so the last check fails.
        Type typeValueItem = parametrizedTypeValue.getActualTypeArguments()[0];

        // Example: for Map<String, List<String>> the key is String, the value raw type is List and
        // the element is String, giving true; Map<String, Set<Integer>> fails only at the element
        // check.
        return String.class.isAssignableFrom(typeKey) && Collection.class.isAssignableFrom(typeValue) && (typeValueItem instanceof Class<?>) && String.class.isAssignableFrom((Class<?>) typeValueItem);
    }

    @Override
    public long getSize(Map<String, Collection<String>> input, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType) {
        // -1 leaves the length unknown to JAX-RS.
        return -1;
    }

    @Override
    public void writeTo(Map<String, Collection<String>> input, Class<?> aClass, Type type, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> stringObjectMultivaluedMap, OutputStream outputStream) throws IOException, WebApplicationException {
        outputStream.write(toJson(input).getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    String toJson(Map<String, Collection<String>> input) {
        StringWriter stringWriter = new StringWriter();
        JsonWriter writer = new JsonWriter(stringWriter);
        writer.object();
        // Keys appear in the map's own iteration order, and each entry opens and closes its own
        // array, so an empty collection becomes [].
        for (Map.Entry<String, Collection<String>> entry : input.entrySet()) {
            writer.key(entry.getKey());
            writer.array();
            for (String string : entry.getValue()) {
                writer.value(string);
            }
            writer.endArray();
        }
        writer.endObject();
        return stringWriter.toString();
    }

}
