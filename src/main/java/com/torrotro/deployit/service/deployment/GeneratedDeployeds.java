/*
 * Holds a list of deployeds; getDeployeds returns the list itself, so callers add to it directly.
 */
package com.torrotro.deployit.service.deployment;

import com.torrotro.deployit.plugin.api.udm.Deployed;

import java.util.ArrayList;
import java.util.List;

public class GeneratedDeployeds {

    private final List<Deployed> deployeds = new ArrayList<>();

    public List<Deployed> getDeployeds() {
        return deployeds;
    }
}
