package com.torrotro.deployit.plugin.api.udm;

/** A deployed that sits inside another deployed rather than directly on a container. */
public abstract class EmbeddedDeployed extends BaseConfigurationItem {
}
