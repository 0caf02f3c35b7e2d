package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/** The items that a change would create, update and delete in the repository. */
public record ChangeSet(List<ConfigurationItem> createCis, List<ConfigurationItem> updateCis, List<ConfigurationItem> deleteCis) {

    public ChangeSet() {
        this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }
}
