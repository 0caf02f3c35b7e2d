package com.torrotro.deployit.repository;

import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Environment;
import com.torrotro.deployit.stub.Server;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RepositoryServiceTest {

    private final RepositoryService repository = TestServer.context().getBean(RepositoryService.class);

    @Test
    void startsWithTheItemsOfRepositoryXml() {
        DeployedApplication deployed = (DeployedApplication) repository.read("Environments/Test/PetClinic");
        assertSame(repository.read("Environments/Test"), deployed.getEnvironment());
        assertSame(repository.read("Infrastructure/test-server/config"), deployed.getDeployeds().iterator().next());
    }

    @Test
    void refusesChangesThatBreakReferences() {
        ChangeSet deleteReferred = new ChangeSet();
        deleteReferred.getDeleteCis().add(repository.read("Infrastructure/test-server"));
        assertThrows(DeployitException.class, () -> repository.checkReferentialIntegrity(deleteReferred));

        Environment environment = new Environment();
        environment.setId("Environments/Other");
        Server server = new Server();
        server.setId("Infrastructure/other-server");
        environment.getMembers().add(server);
        ChangeSet createDangling = new ChangeSet();
        createDangling.getCreateCis().add(environment);
        assertThrows(DeployitException.class, () -> repository.checkReferentialIntegrity(createDangling));

        createDangling.getCreateCis().add(server);
        repository.checkReferentialIntegrity(createDangling);
    }
}
