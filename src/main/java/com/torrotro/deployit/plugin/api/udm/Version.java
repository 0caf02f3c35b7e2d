/*
 * One version of an application, with its required application, the deployables it carries and its
 * dependencies.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Property;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Version extends BaseConfigurationItem {

    @Property(required = true)
    private Application application;

    private Set<Deployable> deployables = new LinkedHashSet<>();

    /**
     * Keys are application names: DependencyService puts each one under the environment id to find
     * the deployed application, and reads only the keys.
     */
    private Map<String, String> dependencies = new LinkedHashMap<>();

    public Application getApplication() {
        return application;
    }

    public Set<Deployable> getDeployables() {
        return deployables;
    }

    public Map<String, String> getDependencies() {
        return dependencies;
    }
}
