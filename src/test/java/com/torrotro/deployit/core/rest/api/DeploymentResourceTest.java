package com.torrotro.deployit.core.rest.api;

import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.engine.spi.event.TaskCreatedEvent;
import com.torrotro.deployit.engine.tasker.TaskExecutionEngine;
import com.torrotro.deployit.event.EventBusHolder;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeploymentResourceTest {

    private static final String ADMIN = "admin:admin";
    private static final String DEPLOYER = "deployer:deployer";

    private static String get(String path, String user) {
        HttpResponse<String> response = TestServer.get("/deployment" + path, user);
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    private static HttpResponse<String> post(String path, String body, String user) {
        return TestServer.call("POST", "/deployment" + path, user, body, "application/xml");
    }

    private static String generatedInitial() {
        return post("/generate/all", get("/prepare/initial?version=Applications/PetClinic/2.0&environment=Environments/Dev", ADMIN), ADMIN).body();
    }

    @Test
    void answersWhetherAnApplicationIsDeployed() {
        assertEquals("true", get("/exists?application=Applications/PetClinic&environment=Environments/Test", ADMIN));
        assertEquals("false", get("/exists?application=Applications/PetClinic&environment=Environments/Dev", ADMIN));
    }

    @Test
    void preparesAnInitialDeploymentRequiringTheUndeployedDependencies() {
        String deployment = get("/prepare/initial?version=Applications/PetClinic/2.0&environment=Environments/Dev", DEPLOYER);
        assertTrue(deployment.contains("<deploymentType>INITIAL</deploymentType>"));
        assertTrue(deployment.contains("id=\"Environments/Dev/Backend\""));
        assertEquals(403, TestServer.get("/deployment/prepare/initial?version=Applications/PetClinic/2.0&environment=Environments/Test", DEPLOYER).statusCode());
    }

    @Test
    void generatesDeployedsWithThePlaceholdersThatTheDictionariesFill() {
        String deployment = generatedInitial();
        assertTrue(deployment.contains("<targetPath>/opt/dev/petclinic.conf</targetPath>"));
        // The Dev dictionary is restricted to PetClinic, so Backend's placeholders stay and are recorded.
        assertTrue(deployment.contains("<targetPath>{{APP_HOME}}/backend/api.conf</targetPath>"));
        assertTrue(deployment.contains("<value>BACKEND_PORT</value>"));
    }

    @Test
    void generatesDeployedsForSelectedDeployablesAndOfAGivenType() {
        String initial = get("/prepare/initial?version=Applications/PetClinic/2.0&environment=Environments/Dev", ADMIN);
        assertTrue(post("/generate/selected?deployables=Applications/Backend/1.0/api", initial, ADMIN).body().contains("id=\"Infrastructure/dev-server/api\""));
        String selection = "<selected-deployment><selectedDeployableIds><string>Applications/PetClinic/2.0/config</string></selectedDeployableIds>"
                + initial + "</selected-deployment>";
        assertTrue(post("/generate/selection", selection, ADMIN).body().contains("id=\"Infrastructure/dev-server/config\""));
        String single = "/generate/single?deployable=Applications/PetClinic/2.0/config&container=Infrastructure/dev-server&deployedType=";
        assertTrue(post(single + "stub.DeployedFile", initial, ADMIN).body().contains("id=\"Infrastructure/dev-server/config\""));
        assertEquals(400, post(single + "udm.DeployedApplication", initial, ADMIN).statusCode());
        assertEquals(400, post("/generate/selected?deployables=Applications/PetClinic/1.0/config", initial, ADMIN).statusCode());
    }

    @Test
    void refusesAnInvalidDeploymentWithItsMessages() {
        String deployment = generatedInitial();
        assertEquals(200, post("/validate", deployment, ADMIN).statusCode());
        HttpResponse<String> invalid = post("/validate", deployment.replace("<targetPath>/opt/dev/petclinic.conf</targetPath>", ""), ADMIN);
        assertEquals(400, invalid.statusCode());
        assertTrue(invalid.body().contains("property=\"targetPath\""));
    }

    @Test
    void previewsTheTaskBlocksAndOneStep() {
        String deployment = generatedInitial();
        String preview = post("/preview", deployment, DEPLOYER).body();
        assertTrue(preview.contains("<id>0_1</id>") && preview.contains("<id>0_2</id>"));
        assertTrue(post("/preview/0_2/1", deployment, ADMIN).body().contains("targetPath = /opt/dev/petclinic.conf"));
        String plainStep = post("/preview/0_2/1", deployment, DEPLOYER).body();
        assertTrue(plainStep.contains("Create Infrastructure/dev-server/config"));
        assertFalse(plainStep.contains("<preview>"));
        assertEquals(400, post("/preview/0/1", deployment, ADMIN).statusCode());
        assertEquals(400, post("/preview/0_2/2", deployment, ADMIN).statusCode());
    }

    @Test
    void createsATaskAndRollsItBack() {
        List<TaskCreatedEvent> events = new ArrayList<>();
        EventBusHolder.register(new Object() {
            @Subscribe
            public void created(TaskCreatedEvent event) {
                events.add(event);
            }
        });
        String taskId = post("", generatedInitial(), ADMIN).body();
        assertEquals(taskId, events.get(0).getTaskId());
        String rollbackId = post("/rollback/" + taskId, null, ADMIN).body();
        assertNotEquals(taskId, rollbackId);
        TaskExecutionEngine engine = TestServer.context().getBean(TaskExecutionEngine.class);
        assertEquals("ROLLBACK", engine.retrieve(rollbackId).getSpecification().getMetadata().get("taskType"));
        assertEquals(400, post("/rollback/unknown", null, ADMIN).statusCode());
    }

    @Test
    void refusesATaskWithTwoDeployedsOfOneId() {
        String deployment = generatedInitial();
        int start = deployment.indexOf("<stub.DeployedFile id=\"Infrastructure/dev-server/config\"");
        String deployed = deployment.substring(start, deployment.indexOf("</stub.DeployedFile>", start) + 20);
        HttpResponse<String> response = post("", deployment.replace(deployed, deployed + deployed), ADMIN);
        assertEquals(400, response.statusCode());
        assertTrue(response.body().contains("multiple items with the same id"));
    }

    @Test
    void preparesAnUpdateThatModifiesOnlyWhatChanged() {
        String update = get("/prepare/update?version=Applications/PetClinic/2.0&deployedApplication=Environments/Test/PetClinic", ADMIN);
        assertTrue(update.contains("<deployable ref=\"Applications/PetClinic/2.0/config\"/>"));
        assertTrue(post("/preview/0_1/1", update, ADMIN).body().contains("MODIFY stub.DeployedFile Infrastructure/test-server/config"));
        String same = get("/prepare/update?version=Applications/PetClinic/1.0&deployedApplication=Environments/Test/PetClinic", ADMIN);
        assertTrue(post("/preview", same, ADMIN).body().contains("<steps/>"));
        assertEquals(403, post("", update, DEPLOYER).statusCode());
    }

    @Test
    void preparesAnUndeploymentWithTheDependenciesNothingElseNeeds() {
        String undeployment = get("/prepare/undeploy?deployedApplication=Environments/Test/PetClinic", ADMIN);
        assertTrue(undeployment.contains("id=\"Environments/Test/Backend\""));
        String preview = post("/preview", undeployment, ADMIN).body();
        assertTrue(preview.contains("Destroy Infrastructure/test-server/config") && preview.contains("Destroy Infrastructure/test-server/api"));
        assertFalse(get("/prepare/undeploy?deployedApplication=Environments/Test/Backend", ADMIN).contains("<list>"));
        assertEquals(403, TestServer.get("/deployment/prepare/undeploy?deployedApplication=Environments/Test/PetClinic", DEPLOYER).statusCode());
    }

    @Test
    void givesTheEffectiveDictionary() {
        assertTrue(get("/dictionary?environment=Environments/Test&container=Infrastructure/test-server", ADMIN).contains("9081"));
        assertFalse(get("/dictionary?environment=Environments/Dev&application=Applications/Backend", ADMIN).contains("/opt/dev"));
        assertTrue(get("/dictionary?environment=Environments/Dev&application=Applications/PetClinic", ADMIN).contains("/opt/dev"));
    }
}
