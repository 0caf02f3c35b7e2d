package com.torrotro.deployit.plugin.api.udm;

/** An item that embedded deployeds can sit in, on a container. */
public interface EmbeddedDeployedContainer<D extends Deployable, C extends Container> {

    C getContainer();
}
