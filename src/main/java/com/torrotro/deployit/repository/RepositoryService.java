package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/** The configuration items of the server, kept in memory by id. */
@Component
public class RepositoryService {

    private final Map<String, ConfigurationItem> items = new ConcurrentSkipListMap<>();

    public void store(Collection<? extends ConfigurationItem> cis) {
        cis.forEach(ci -> items.put(ci.getId(), ci));
    }

    public ConfigurationItem read(String id) {
        ConfigurationItem ci = items.get(id);
        if (ci == null) {
            throw new DeployitException("Repository entity [%s] not found", id);
        }
        return ci;
    }

    /** Reads an item; its artifacts, if it had any, would be placed in the work dir. */
    public ConfigurationItem read(String id, WorkDir workDir) {
        return read(id);
    }

    public boolean exists(String id) {
        return items.containsKey(id);
    }

    public List<ConfigurationItemData> list(SearchParameters parameters) {
        return items.values().stream().filter(parameters::matches)
                .map(ci -> new ConfigurationItemData(ci.getId(), ci.getType())).collect(Collectors.toList());
    }

    /**
     * A created or updated item may only refer to items that exist, or are created with it, and are not deleted;
     * a deleted item may not still be referred to by an item that stays.
     */
    public void checkReferentialIntegrity(ChangeSet changes) {
        Set<String> deleted = changes.getDeleteCis().stream().map(ConfigurationItem::getId).collect(Collectors.toSet());
        Set<String> created = changes.getCreateCis().stream().map(ConfigurationItem::getId).collect(Collectors.toSet());
        List<ConfigurationItem> written = new ArrayList<>(changes.getCreateCis());
        written.addAll(changes.getUpdateCis());
        for (ConfigurationItem ci : written) {
            for (ConfigurationItem reference : references(ci)) {
                if (deleted.contains(reference.getId()) || !exists(reference.getId()) && !created.contains(reference.getId())) {
                    throw new DeployitException("[%s] refers to [%s], which does not exist", ci.getId(), reference.getId());
                }
            }
        }
        Set<String> updated = changes.getUpdateCis().stream().map(ConfigurationItem::getId).collect(Collectors.toSet());
        for (ConfigurationItem ci : items.values()) {
            if (!deleted.contains(ci.getId()) && !updated.contains(ci.getId())) {
                for (ConfigurationItem reference : references(ci)) {
                    if (deleted.contains(reference.getId())) {
                        throw new DeployitException("[%s] is still referred to by [%s]", reference.getId(), ci.getId());
                    }
                }
            }
        }
    }

    private static Set<ConfigurationItem> references(ConfigurationItem ci) {
        Set<ConfigurationItem> references = new HashSet<>();
        for (PropertyDescriptor property : Descriptor.of(ci.getClass()).getPropertyDescriptors()) {
            Object value = property.get(ci);
            if (value instanceof ConfigurationItem) {
                references.add((ConfigurationItem) value);
            } else if (value instanceof Collection && property.getReferencedType() != null) {
                for (Object item : (Collection<?>) value) {
                    references.add((ConfigurationItem) item);
                }
            }
        }
        return references;
    }
}
