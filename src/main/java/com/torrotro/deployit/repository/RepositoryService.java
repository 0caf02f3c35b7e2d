/*
 * Keeps every configuration item in memory by id and handles reads, existence checks and searches
 * by type or name. Storing an item replaces any item that has the same id.
 * checkReferentialIntegrity applies a change to a copy, then reads each item's property values to
 * find the items it refers to.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class RepositoryService {

    /**
     * A ConcurrentSkipListMap keeps the ids sorted, so list returns items in id order and reads
     * can run alongside stores; it rejects null keys, so storing an item without an id throws
     * NullPointerException.
     */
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

    /** After the change, every item must refer only to items that exist: created with it, or stored and not deleted. */
    public void checkReferentialIntegrity(ChangeSet changes) {
        // Works on a copy, so a failed check leaves the stored items as they were; deletes go
        // first, so an item that is both deleted and created in one change remains, and updates go
        // last, so their version is the one that stays.
        Map<String, ConfigurationItem> after = new HashMap<>(items);
        changes.deleteCis().forEach(ci -> after.remove(ci.getId()));
        changes.createCis().forEach(ci -> after.put(ci.getId(), ci));
        changes.updateCis().forEach(ci -> after.put(ci.getId(), ci));
        for (ConfigurationItem ci : after.values()) {
            for (ConfigurationItem reference : references(ci)) {
                // References are matched by id alone, so the referenced object does not have to be
                // the one that is stored.
                if (!after.containsKey(reference.getId())) {
                    throw new DeployitException("[%s] refers to [%s], which does not exist", ci.getId(), reference.getId());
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
