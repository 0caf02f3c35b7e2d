/*
 * Places one deployable on one container, both marked as required properties, and returns the
 * container to callers that embed deployeds in it.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Property;

/**
 * The type parameters fix the deployable and container classes, so the getters return them without
 * casts.
 */
public abstract class Deployed<D extends Deployable, C extends Container> extends BaseConfigurationItem implements EmbeddedDeployedContainer<D, C> {

    @Property(required = true)
    private D deployable;

    @Property(required = true)
    private C container;

    public D getDeployable() {
        return deployable;
    }

    public void setDeployable(D deployable) {
        this.deployable = deployable;
    }

    @Override
    public C getContainer() {
        return container;
    }

    public void setContainer(C container) {
        this.container = container;
    }
}
