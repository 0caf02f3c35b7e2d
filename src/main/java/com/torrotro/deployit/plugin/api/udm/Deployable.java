/*
 * Marks configuration items that versions carry and that deployeds are made from.
 */
package com.torrotro.deployit.plugin.api.udm;

public interface Deployable extends ConfigurationItem {
}
