/*
 * A configuration item that adds nothing to the base; versions point to it.
 */
package com.torrotro.deployit.plugin.api.udm;

public class Application extends BaseConfigurationItem {
}
