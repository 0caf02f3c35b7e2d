package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/** The items that a change would create, update and delete in the repository. */
public class ChangeSet {

    private final List<ConfigurationItem> createCis = new ArrayList<>();
    private final List<ConfigurationItem> updateCis = new ArrayList<>();
    private final List<ConfigurationItem> deleteCis = new ArrayList<>();

    public List<ConfigurationItem> getCreateCis() {
        return createCis;
    }

    public List<ConfigurationItem> getUpdateCis() {
        return updateCis;
    }

    public List<ConfigurationItem> getDeleteCis() {
        return deleteCis;
    }
}
