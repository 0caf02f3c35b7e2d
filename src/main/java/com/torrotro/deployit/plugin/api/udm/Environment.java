/*
 * Groups the containers that belong to an environment with its dictionaries; both start empty, and
 * the getters return the fields themselves, so callers change them in place.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Environment extends BaseConfigurationItem {

    private Set<Container> members = new LinkedHashSet<>();

    private List<Dictionary> dictionaries = new ArrayList<>();

    public Set<Container> getMembers() {
        return members;
    }

    public List<Dictionary> getDictionaries() {
        return dictionaries;
    }
}
