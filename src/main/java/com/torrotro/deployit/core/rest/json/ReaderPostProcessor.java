/*
 * Runs a configuration-item conversion callback, then resolves references for every converter
 * registered during that callback against a Repository built over the current work directory. The
 * callback receives a fresh CiConverterContext and registers converters on it while reading.
 * Reference resolution starts only after the callback has returned its result.
 */
package com.torrotro.deployit.core.rest.json;

import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.repository.RepositoryAdapterFactory;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReaderPostProcessor {

    private RepositoryAdapterFactory factory;

    @Autowired
    public ReaderPostProcessor(RepositoryAdapterFactory factory) {
        this.factory = factory;
    }

    <T> T apply(Function<CiConverterContext, T> convertCallback) {
        // Makes sure a work directory exists before the repository is built over it; an existing
        // one is reused.
        if (WorkdirHolder.get() == null) {
            WorkdirHolder.initWorkdir();
        }

        CiConverterContext context = new CiConverterContext();

        // If the callback throws, no repository is created and no references are resolved.
        T result = convertCallback.apply(context);

        Repository repository = factory.create(new File(WorkdirHolder.get().getPath()));
        // Converters resolve in the order they registered, all against the same repository
        // instance.
        context.converters.forEach(ciConverter -> ciConverter.resolveReferences(repository));

        return result;
    }

    static class CiConverterContext {
        /**
         * A plain list, so a converter registered twice is resolved twice.
         */
        List<ConfigurationItemConverter> converters = new ArrayList<>();

        public void register(ConfigurationItemConverter converter) {
            converters.add(converter);
        }
    }
}
