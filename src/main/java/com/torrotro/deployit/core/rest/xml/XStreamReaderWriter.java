/*
 * JAX-RS reader and writer for XML bodies, backed by a single shared XStream that start configures
 * once after construction. Item types and provider tags get aliases, provider beans become
 * converters, and a task writer is added. start then feeds repository.xml, if present, into the
 * repository through read. read parses, finishes reference handling, checks the root type and
 * wraps parse errors, while write serializes to the stream as UTF-8.
 */
package com.torrotro.deployit.core.rest.xml;

import com.google.common.base.Throwables;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltype.serialization.xstream.XStreamProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/** The application/xml provider: items through the {@link XStreamProvider} converters, DTOs as they are; loads conf/repository.xml. */
@Component
@Provider
@Consumes(MediaType.APPLICATION_XML)
@Produces(MediaType.APPLICATION_XML)
public class XStreamReaderWriter implements MessageBodyReader<Object>, MessageBodyWriter<Object> {

    private final ApplicationContext context;
    private final RepositoryService repository;
    /**
     * One instance serves all requests. Only processAnnotations, which changes its setup, is
     * locked.
     */
    private final XStream xstream = new XStream();

    @Autowired
    public XStreamReaderWriter(ApplicationContext context, RepositoryService repository) {
        this.context = context;
        this.repository = repository;
    }

    @PostConstruct
    @SuppressWarnings("unchecked")
    void start() throws IOException {
        // Each type is aliased by its type name, so elements name item types directly.
        Type.getTypes().forEach(type -> xstream.alias(type.toString(), type.getTypeClass()));
        // Each bean carrying XStreamProvider must be a Converter, or the cast below throws. Its
        // tag name is aliased to its readable class.
        context.getBeansWithAnnotation(XStreamProvider.class).forEach((name, bean) -> {
            XStreamProvider provider = context.findAnnotationOnBean(name, XStreamProvider.class);
            xstream.alias(provider.tagName(), provider.readable());
            xstream.registerConverter((Converter) bean);
        });
        xstream.registerConverter(new ArchivedTaskWriter());
        // Adds types under com.torrotro packages to those XStream will create when reading.
        xstream.allowTypesByWildcard(new String[] {"com.torrotro.**"});
        // Lists of ids are written item by item, so their annotations are processed up front.
        xstream.processAnnotations(ConfigurationItemId.class);

        // At startup, a missing file is skipped. A present one must have a List as its root, or
        // read throws and start fails.
        File file = ServerConfiguration.getInstance().getConfFile("repository.xml");
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                // The file goes through read, so it gets the same reference handling and error
                // wrapping as request bodies.
                repository.store((List<ConfigurationItem>) read(List.class, in));
            }
        }
    }

    /** Reads an object; references are resolved from the document, then the repository. */
    public Object read(Class<?> type, InputStream in) {
        // Processes the expected type's annotations before parsing, so its aliases are known.
        processAnnotations(type);
        try {
            Object result = xstream.fromXML(in);
            // Runs only after fromXML returns, once the whole document has been read.
            XStreamCiConverterWithRepository.postProcess();
            // A null result is not an instance either, so it fails too, with null as the name
            // read.
            checkArgument(type.isInstance(result), "Expected %s but read %s", type.getSimpleName(), result == null ? null : result.getClass().getSimpleName());
            return result;
        } catch (XStreamException e) {
            // Reports the first cause in the chain that is not an XStreamException, such as the
            // error behind a wrapping conversion error. If every cause is one, the root cause is
            // used.
            Throwable cause = Throwables.getCausalChain(e).stream().filter(t -> !(t instanceof XStreamException))
                    .findFirst().orElse(Throwables.getRootCause(e));
            throw new DeployitException(e, "Cannot read the XML: %s", cause.getMessage());
        } finally {
            // Runs on success and on failure alike, after postProcess on success.
            XStreamCiConverterWithRepository.clear();
        }
    }

    public void write(Object object, OutputStream out) {
        // Uses the object's runtime class, not a declared type, so that class's annotations are
        // processed.
        processAnnotations(object.getClass());
        xstream.toXML(object, new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    private void processAnnotations(Class<?> type) {
        // Calls that change the shared XStream setup are serialized here, while fromXML and toXML
        // run without this lock.
        synchronized (xstream) {
            xstream.processAnnotations(type);
        }
    }

    private static boolean handles(Class<?> type) {
        // Strings, primitives, numbers, Boolean and Character are left to other providers, and
        // every other type is claimed.
        return type != String.class && !type.isPrimitive() && !Number.class.isAssignableFrom(type)
                && type != Boolean.class && type != Character.class;
    }

    @Override
    public boolean isReadable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return handles(type);
    }

    @Override
    public Object readFrom(Class<Object> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                           MultivaluedMap<String, String> httpHeaders, InputStream entityStream) {
        // A request body is read with the declared parameter type as the expected root type.
        return read(type, entityStream);
    }

    @Override
    public boolean isWriteable(Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType) {
        return handles(type);
    }

    @Override
    public void writeTo(Object object, Class<?> type, java.lang.reflect.Type genericType, Annotation[] annotations, MediaType mediaType,
                        MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) {
        write(object, entityStream);
    }
}
