/*
 * Reads configuration items from XStream XML and puts off resolving their references until the
 * whole document has been read. Each unmarshal call stores the item it reads by id in a per-thread
 * map, adds the item's unresolved references to a per-thread list, and records the repository for
 * the thread. A later postProcess call resolves every collected reference, taking items from the
 * same document before reading from the repository. It then clears all three thread-locals, even
 * if resolution fails.
 */
package com.torrotro.deployit.core.rest.xml;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.xml.PasswordEncryptingXStreamCiConverter;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltype.serialization.CiReference;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.xstream.CiXstreamReader;
import com.torrotro.xltype.serialization.xstream.XStreamProvider;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@XStreamProvider(tagName = "configuration-item", readable = ConfigurationItem.class)
public class XStreamCiConverterWithRepository extends PasswordEncryptingXStreamCiConverter {
    /**
     * Holds the items read so far on this thread, keyed by id; resolution checks it before the
     * repository, so references between items in one document resolve to the newly read objects.
     */
    static final ThreadLocal<Map<String,ConfigurationItem>> DESERIALIZATION_CONTEXT = new ThreadLocal<Map<String,ConfigurationItem>>() {
        @Override
        protected Map<String, ConfigurationItem> initialValue() {
            return Maps.newHashMap();
        }
    };

    static final ThreadLocal<List<CiReference>> DESERIALIZATION_REFERENCES = new ThreadLocal<List<CiReference>>() {
        @Override
        protected List<CiReference> initialValue() {
            return Lists.newArrayList();
        }
    };

    /**
     * Set on each unmarshal so that the static resolution path, which has no instance, can reach
     * the repository.
     */
    static final ThreadLocal<RepositoryService> REPOSITORY = new ThreadLocal<RepositoryService>();

    private final RepositoryService repository;

    @Autowired
    public XStreamCiConverterWithRepository(RepositoryService repository) {
        this.repository = repository;
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ConfigurationItemConverter converter = createConverter(context);
        final ConfigurationItem ci = converter.readCi(new CiXstreamReader(reader));
        DESERIALIZATION_REFERENCES.get().addAll(converter.getReferences());
        REPOSITORY.set(repository);
        if (ci instanceof ValidatedConfigurationItem) {
            // The wrapped item is stored rather than its validation wrapper, so references resolve
            // to the underlying item.
            DESERIALIZATION_CONTEXT.get().put(ci.getId(), ((ValidatedConfigurationItem)ci).getWrapped());
        } else {
            DESERIALIZATION_CONTEXT.get().put(ci.getId(), ci);
        }
        return ci;
    }


    /**
     * Must run after every item of a document has been unmarshalled, so that forward references
     * find their targets in the context map.
     */
    static void postProcess() {
        try {
            for (CiReference reference : DESERIALIZATION_REFERENCES.get()) {
                resolve(reference);
            }
        } finally {
            clear();
        }
    }

    private static void resolve(CiReference reference) {
        List<ConfigurationItem> cis = Lists.newArrayList();
        for (String id : reference.getIds()) {
            cis.add(readCi(id));
        }
        reference.set(cis);
    }

    private static ConfigurationItem readCi(String id) {
        if (DESERIALIZATION_CONTEXT.get().containsKey(id)) {
            return DESERIALIZATION_CONTEXT.get().get(id);
        }
        // An id not read in this document is loaded from the repository, using the working
        // directory held for the current request.
        return REPOSITORY.get().read(id, WorkdirHolder.get());
    }

    /**
     * Calls remove() rather than emptying the collections, so the next get() on this thread starts
     * again from a fresh initialValue.
     */
    public static void clear() {
        DESERIALIZATION_REFERENCES.remove();
        DESERIALIZATION_CONTEXT.remove();
        REPOSITORY.remove();
    }
}
