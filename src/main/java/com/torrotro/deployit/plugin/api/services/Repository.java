package com.torrotro.deployit.plugin.api.services;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** Reads configuration items by id; an unknown id is a DeployitException. */
public interface Repository {

    ConfigurationItem read(String id);
}
