/*
 * Keeps placeholder entries in insertion order, along with sets of applications and containers
 * that each start empty.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.core.MapStringStringView;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** Placeholder values for an environment, restricted to some applications and containers when those are set. */
public class Dictionary extends BaseConfigurationItem {

    private Map<String, String> entries = new LinkedHashMap<>();

    private Set<Application> restrictToApplications = new LinkedHashSet<>();

    private Set<Container> restrictToContainers = new LinkedHashSet<>();

    public Map<String, String> getEntries() {
        // Entries are returned through MapStringStringView.from, while the restriction getters
        // below hand out their own sets, so callers add restrictions by changing those sets.
        return MapStringStringView.from(entries);
    }

    public void setEntries(Map<String, String> entries) {
        // Stores the given map itself, not a copy.
        this.entries = entries;
    }

    public Set<Application> getRestrictToApplications() {
        return restrictToApplications;
    }

    public Set<Container> getRestrictToContainers() {
        return restrictToContainers;
    }
}
