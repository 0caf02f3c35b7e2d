/*
 * Adapts RepositoryService to the Repository interface that plugin code uses.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.services.Repository;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Makes repositories that read through the repository service with a given work dir. */
@Component
public class RepositoryAdapterFactory {

    private final RepositoryService repositoryService;

    @Autowired
    public RepositoryAdapterFactory(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public Repository create(File workDir) {
        // One WorkDir is made for each call and is shared by every read of the returned
        // repository; the lambda implements Repository's single read method, so an unknown id
        // raises the service's DeployitException.
        WorkDir dir = new WorkDir(workDir);
        return id -> repositoryService.read(id, dir);
    }
}
