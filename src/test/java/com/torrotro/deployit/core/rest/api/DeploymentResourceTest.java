/*
 * Integration tests for the deployment REST resource, sent over HTTP to the shared TestServer as
 * the admin and deployer accounts. Small helpers prefix /deployment and send XML bodies.
 * generated() chains prepare-initial with generate-all to produce a full Dev deployment of
 * PetClinic 2.0, which later tests edit, validate, preview or submit as a task. The expectations
 * rest on the repository, dictionaries and users the server loads from conf/.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.eventbus.Subscribe;
import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.engine.spi.event.TaskCreatedEvent;
import com.torrotro.deployit.engine.tasker.TaskExecutionEngine;
import com.torrotro.deployit.event.EventBusHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeploymentResourceTest {

    /**
     * Credentials are in the name:password form that TestServer encodes as Basic authentication.
     */
    private static final String ADMIN = "admin:admin";
    private static final String DEPLOYER = "deployer:deployer";
    /**
     * The environment name is left off the end, so callers append one such as Dev or Test.
     */
    private static final String INITIAL = "/prepare/initial?version=Applications/PetClinic/2.0&environment=Environments/";

    private static String get(String path, String user) {
        return TestServer.get("/deployment" + path, user).body();
    }

    /**
     * A null body selects GET and any other body selects POST. The XML content type is sent either
     * way.
     */
    private static int status(String path, String body, String user) {
        return TestServer.call(body == null ? "GET" : "POST", "/deployment" + path, user, body, "application/xml").statusCode();
    }

    private static String post(String path, String body, String user) {
        return TestServer.call("POST", "/deployment" + path, user, body, "application/xml").body();
    }

    /**
     * Prepares an initial deployment to Dev as admin and posts that XML straight back to generate
     * every deployed item, returning the generated deployment.
     */
    private static String generated() {
        return post("/generate/all", get(INITIAL + "Dev", ADMIN), ADMIN);
    }

    @Test
    void answersWhetherAnApplicationIsDeployed() {
        // PetClinic counts as deployed on Test but not on Dev, given the repository loaded from
        // conf/.
        assertEquals("true", get("/exists?application=Applications/PetClinic&environment=Environments/Test", ADMIN));
        assertEquals("false", get("/exists?application=Applications/PetClinic&environment=Environments/Dev", ADMIN));
    }

    @Test
    void preparesAnInitialDeploymentRequiringTheUndeployedDependencies() {
        // The Dev preparation includes Backend's deployment, because Backend is a dependency that
        // is not yet deployed there.
        assertTrue(get(INITIAL + "Dev", DEPLOYER).contains("id=\"Environments/Dev/Backend\""));
        // The deployer may prepare for Dev but not for Test, and the resource answers 403.
        assertEquals(403, status(INITIAL + "Test", null, DEPLOYER));
    }

    @Test
    void generatesDeployedsWithThePlaceholdersThatTheDictionariesFill() {
        String deployment = generated();
        // Dev's dictionary has filled in this target path.
        assertTrue(deployment.contains("<targetPath>/opt/dev/petclinic.conf</targetPath>"));
        // The Dev dictionary is restricted to PetClinic, so Backend's placeholders stay and are recorded.
        assertTrue(deployment.contains("<targetPath>{{APP_HOME}}/backend/api.conf</targetPath>"));
        // Backend's placeholder name is also recorded as a value.
        assertTrue(deployment.contains("<value>BACKEND_PORT</value>"));
    }

    @Test
    void generatesDeployedsForSelectedDeployablesAndOfAGivenType() {
        String initial = get(INITIAL + "Dev", ADMIN);
        // Each generate variant must yield the deployed id for the chosen deployable on
        // dev-server.
        assertTrue(post("/generate/selected?deployables=Applications/Backend/1.0/api", initial, ADMIN).contains("\"Infrastructure/dev-server/api\""));
        // The selection body wraps the selected ids and the prepared deployment XML in a single
        // selected-deployment element.
        String selection = "<selected-deployment><selectedDeployableIds><string>Applications/PetClinic/2.0/config</string></selectedDeployableIds>" + initial + "</selected-deployment>";
        assertTrue(post("/generate/selection", selection, ADMIN).contains("\"Infrastructure/dev-server/config\""));
        String single = "/generate/single?deployable=Applications/PetClinic/2.0/config&container=Infrastructure/dev-server&deployedType=";
        assertTrue(post(single + "stub.DeployedFile", initial, ADMIN).contains("\"Infrastructure/dev-server/config\""));
        // Asking for udm.DeployedApplication as the deployed type of a file is rejected with 400.
        assertEquals(400, status(single + "udm.DeployedApplication", initial, ADMIN));
        // A deployable from version 1.0, which is not part of the prepared 2.0 deployment, is
        // rejected with 400.
        assertEquals(400, status("/generate/selected?deployables=Applications/PetClinic/1.0/config", initial, ADMIN));
    }

    @Test
    void refusesAnInvalidDeploymentWithItsMessages() {
        String deployment = generated();
        assertEquals(200, status("/validate", deployment, ADMIN));
        // Removing the required targetPath of the config deployed makes the deployment invalid.
        String invalid = deployment.replace("<targetPath>/opt/dev/petclinic.conf</targetPath>", "");
        assertEquals(400, status("/validate", invalid, ADMIN));
        // The 400 body lists each message with the property it concerns.
        assertTrue(post("/validate", invalid, ADMIN).contains("property=\"targetPath\""));
    }

    @Test
    void previewsTheTaskBlocksAndOneStep() {
        String deployment = generated();
        // The task preview names its step blocks with ids such as 0_2.
        assertTrue(post("/preview", deployment, DEPLOYER).contains("<id>0_2</id>"));
        // Step 1 of block 0_2, seen by admin, includes the property values of the deployed.
        assertTrue(post("/preview/0_2/1", deployment, ADMIN).contains("targetPath = /opt/dev/petclinic.conf"));
        String plainStep = post("/preview/0_2/1", deployment, DEPLOYER);
        // The deployer sees only the step description, without any preview element.
        assertTrue(plainStep.contains("Create Infrastructure/dev-server/config") && !plainStep.contains("<preview>"));
        // Block 0 is not a step block, and step 2 does not exist in block 0_2, so both are
        // rejected with 400.
        assertEquals(400, status("/preview/0/1", deployment, ADMIN));
        assertEquals(400, status("/preview/0_2/2", deployment, ADMIN));
    }

    @Test
    void createsATaskAndRollsItBack() {
        List<String> created = new ArrayList<>();
        // The anonymous subscriber records the id of every TaskCreatedEvent published on the event
        // bus.
        EventBusHolder.register(new Object() {
            @Subscribe
            public void created(TaskCreatedEvent event) {
                created.add(event.taskId());
            }
        });
        String taskId = post("", generated(), ADMIN);
        // Creating the task publishes exactly one event, and it carries the returned task id.
        assertEquals(List.of(taskId), created);
        // A null body sends the POST with no content, and the reply is the id of the new rollback
        // task.
        String rollbackId = post("/rollback/" + taskId, null, ADMIN);
        assertEquals("ROLLBACK", TestServer.context().getBean(TaskExecutionEngine.class).retrieve(rollbackId).specification().getMetadata().get("taskType"));
        // An unknown task id gives 400 rather than 404.
        assertEquals(400, status("/rollback/unknown", "", ADMIN));
    }

    @Test
    void refusesATaskWithTwoDeployedsOfOneId() {
        String deployment = generated();
        int start = deployment.indexOf("<stub.DeployedFile id=\"Infrastructure/dev-server/config\"");
        // The +20 is the length of "</stub.DeployedFile>", so the substring ends with the closing
        // tag and holds one whole deployed element.
        String deployed = deployment.substring(start, deployment.indexOf("</stub.DeployedFile>", start) + 20);
        // Doubling that element puts two deployeds with one id into the task request, and the
        // request is refused with that message.
        assertTrue(post("", deployment.replace(deployed, deployed + deployed), ADMIN).contains("multiple items with the same id"));
    }

    @Test
    void preparesAnUpdateThatModifiesOnlyWhatChanged() {
        String update = get("/prepare/update?version=Applications/PetClinic/2.0&deployedApplication=Environments/Test/PetClinic", ADMIN);
        // Moving Test's PetClinic to 2.0 modifies the config deployed.
        assertTrue(post("/preview/0_1/1", update, ADMIN).contains("MODIFY stub.DeployedFile Infrastructure/test-server/config"));
        String same = get("/prepare/update?version=Applications/PetClinic/1.0&deployedApplication=Environments/Test/PetClinic", ADMIN);
        // With version 1.0 the update changes nothing, so the preview has an empty steps element.
        assertTrue(post("/preview", same, ADMIN).contains("<steps/>"));
        // The deployer cannot create this update task and gets 403.
        assertEquals(403, status("", update, DEPLOYER));
    }

    @Test
    void preparesAnUndeploymentWithTheDependenciesNothingElseNeeds() {
        String undeployment = get("/prepare/undeploy?deployedApplication=Environments/Test/PetClinic", ADMIN);
        // Undeploying PetClinic also destroys Backend's api deployed.
        assertTrue(post("/preview", undeployment, ADMIN).contains("Destroy Infrastructure/test-server/api"));
        // Undeploying Backend by itself brings in no list of further deployments.
        assertFalse(get("/prepare/undeploy?deployedApplication=Environments/Test/Backend", ADMIN).contains("<list>"));
        assertEquals(403, status("/prepare/undeploy?deployedApplication=Environments/Test/PetClinic", null, DEPLOYER));
    }

    @Test
    void givesTheEffectiveDictionary() {
        // Filtering by container gives Test's value 9081.
        assertTrue(get("/dictionary?environment=Environments/Test&container=Infrastructure/test-server", ADMIN).contains("9081"));
        // The Dev path entries apply to PetClinic only, so they are absent for Backend.
        assertFalse(get("/dictionary?environment=Environments/Dev&application=Applications/Backend", ADMIN).contains("/opt/dev"));
        assertTrue(get("/dictionary?environment=Environments/Dev&application=Applications/PetClinic", ADMIN).contains("/opt/dev"));
    }
}
