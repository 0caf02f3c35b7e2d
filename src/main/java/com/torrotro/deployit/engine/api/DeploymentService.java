/*
 * REST interface under /deployment that reads and writes XML unless a method says otherwise. A
 * client builds a Deployment step by step: it prepares an initial, update or undeploy deployment,
 * fills in its deployeds through the generate endpoints, and validates and previews it. createTask
 * then turns the deployment into a task and returns the task's id as plain text. Each of these
 * calls takes the Deployment in the request body or returns it, so the client carries its state
 * from one call to the next.
 */
package com.torrotro.deployit.engine.api;

import com.torrotro.deployit.engine.api.dto.Deployment;
import com.torrotro.deployit.engine.api.dto.SelectedDeployment;
import com.torrotro.deployit.engine.api.execution.StepState;
import com.torrotro.deployit.engine.api.execution.TaskPreviewBlock;
import com.torrotro.deployit.plugin.api.reflect.Type;

import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/deployment")
@Consumes(MediaType.APPLICATION_XML)
@Produces(MediaType.APPLICATION_XML)
public interface DeploymentService {

    /**
     * Plain text overrides the class default here, so the answer is the bare true or false.
     */
    @GET
    @Path("/exists")
    @Produces(MediaType.TEXT_PLAIN)
    boolean isDeployed(@QueryParam("application") String applicationId, @QueryParam("environment") String environmentId);

    @GET
    @Path("/prepare/initial")
    Deployment prepareInitial(@QueryParam("version") String versionId, @QueryParam("environment") String environmentId);

    @GET
    @Path("/prepare/update")
    Deployment prepareUpdate(@QueryParam("version") String newVersionId, @QueryParam("deployedApplication") String deployedApplicationId);

    @GET
    @Path("/prepare/undeploy")
    Deployment prepareUndeploy(@QueryParam("deployedApplication") String deployedApplicationId);

    /**
     * The posted Deployment is sent back with its deployeds generated for all deployables; the
     * generate and validate calls return a Deployment rather than changing the caller's copy.
     */
    @POST
    @Path("/generate/all")
    Deployment prepareAutoDeployeds(Deployment deployment);

    /**
     * Two overloads share a name: this one takes the deployable ids as repeated query parameters,
     * the next takes them inside a SelectedDeployment body.
     */
    @POST
    @Path("/generate/selected")
    Deployment generateSelectedDeployeds(@QueryParam("deployables") List<String> deployableIds, Deployment deployment);

    @POST
    @Path("/generate/selection")
    Deployment generateSelectedDeployeds(SelectedDeployment selectedDeployment);

    @POST
    @Path("/generate/single")
    Deployment generateSingleDeployed(@QueryParam("deployable") String deployableId, @QueryParam("container") String containerId,
                                      @QueryParam("deployedType") Type deployedType, Deployment deployment);

    @POST
    @Path("/validate")
    Deployment validate(Deployment deployment);

    /**
     * Previews the whole block tree of the task this deployment would create.
     */
    @POST
    @Path("/preview")
    TaskPreviewBlock taskPreviewBlock(Deployment deployment);

    /**
     * Previews one step: blockId picks the block, and stepNr picks the step within it.
     */
    @POST
    @Path("/preview/{blockId}/{stepNr}")
    StepState taskPreviewBlock(Deployment deployment, @PathParam("blockId") String blockId, @PathParam("stepNr") int stepNr);

    /**
     * Has no path of its own, so a POST to /deployment itself creates the task; the answer is the
     * new task's id as plain text.
     */
    @POST
    @Produces(MediaType.TEXT_PLAIN)
    String createTask(Deployment deployment);

    /**
     * Only the id of an earlier task is needed, and the answer is again a task id as plain text.
     */
    @POST
    @Path("/rollback/{taskid}")
    @Produces(MediaType.TEXT_PLAIN)
    String rollback(@PathParam("taskid") String taskid);

    /**
     * Returns the dictionary entries that apply to the given environment, application and
     * container, as key–value pairs.
     */
    @GET
    @Path("/dictionary")
    Map<String, String> effectiveDictionary(@QueryParam("environment") String environment, @QueryParam("application") String application,
                                            @QueryParam("container") String container);
}
