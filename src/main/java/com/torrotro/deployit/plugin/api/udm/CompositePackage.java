/*
 * A version whose deployables are its own plus those of each version it contains.
 */
package com.torrotro.deployit.plugin.api.udm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A version made of other versions; its deployables are theirs. */
public class CompositePackage extends Version {

    private List<Version> packages = new ArrayList<>();

    @Override
    public Set<Deployable> getDeployables() {
        // Copying into a new linked set keeps the order, drops duplicates and leaves the version's
        // own set unchanged by the additions below.
        Set<Deployable> deployables = new LinkedHashSet<>(super.getDeployables());
        for (Version version : packages) {
            deployables.addAll(version.getDeployables());
        }
        return deployables;
    }
}
