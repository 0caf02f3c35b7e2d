/*
 * Checks the repository's referential integrity check against change sets. Deleting a server that
 * is still referenced fails. A new environment that names an unknown server fails until that
 * server is created in the same change set.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.stub.Server;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class RepositoryServiceTest {

    private final RepositoryService repository = TestServer.context().getBean(RepositoryService.class);

    @Test
    void refusesChangesThatBreakReferences() {
        ChangeSet delete = new ChangeSet();
        // test-server is still referenced by other stored items, so deleting it breaks those
        // references.
        delete.deleteCis().add(repository.read("Infrastructure/test-server"));
        assertThrows(DeployitException.class, () -> repository.checkReferentialIntegrity(delete));

        Environment environment = new Environment();
        environment.setId("Environments/Other");
        Server server = new Server();
        server.setId("Infrastructure/other-server");
        environment.getMembers().add(server);
        ChangeSet create = new ChangeSet();
        create.createCis().add(environment);
        // The new server is neither stored nor part of the change set, so the environment's member
        // reference cannot resolve.
        assertThrows(DeployitException.class, () -> repository.checkReferentialIntegrity(create));
        create.createCis().add(server);
        // Once the server is created in the same change set, the check passes without throwing.
        repository.checkReferentialIntegrity(create);
    }
}
