/*
 * Marks configuration items that deployeds are placed on.
 */
package com.torrotro.deployit.plugin.api.udm;

public interface Container extends ConfigurationItem {
}
