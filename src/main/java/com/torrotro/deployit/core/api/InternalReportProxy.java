/*
 * Declares the JAX-RS contract for the reports, answered as XML under /report. Most reports come
 * in pairs: one returns a Report, and its twin under /download/... overrides @Produces to answer
 * plain text. Date parameters bind through the String constructor of Date, so a malformed day
 * fails parameter conversion before any method runs. A query parameter that is left out arrives as
 * null, because none declares a default.
 */
package com.torrotro.deployit.core.api;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import static javax.ws.rs.core.MediaType.APPLICATION_XML;
import static javax.ws.rs.core.MediaType.TEXT_PLAIN;

/** Reports over archived tasks: dates are yyyy-MM-dd, filterType a FilterType in any case, a download the token of a CSV. */
@Path("/report")
@Produces(APPLICATION_XML)
public interface InternalReportProxy {

    /**
     * Takes one environment id and a single day. A request that leaves out either parameter passes
     * null for it.
     */
    @GET
    @Path("/deploymentsForEnvironment")
    Report deploymentsForEnvironment(@QueryParam("environment") String environmentId, @QueryParam("date") Date date);

    @GET
    @Path("/download/deploymentsForEnvironment")
    @Produces(TEXT_PLAIN)
    String downloadDeploymentsForEnvironment(@QueryParam("environment") String environmentId, @QueryParam("date") Date date);

    /**
     * Returns all of the task's steps in one list. The /block form below keeps their grouping into
     * blocks.
     */
    @Deprecated
    @GET
    @Path("/task/{taskId}")
    TaskWithSteps getTask(@PathParam("taskId") String taskId);

    @GET
    @Path("/task/{taskId}/block")
    TaskWithBlock getTaskWithBlock(@PathParam("taskId") String taskId);

    /**
     * Returns only one block of the task, addressed by the block's id within that task.
     */
    @GET
    @Path("/task/{taskId}/block/{blockId}")
    StepBlockState getStepBlock(@PathParam("taskId") String taskId, @PathParam("blockId") String blockId);

    /**
     * Each configurationItemIds occurrence in the query adds one element to ids. A query with none
     * gives an empty list.
     */
    @GET
    @Path("/tasks")
    Report getTaskReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType,
            @QueryParam("configurationItemIds") List<ConfigurationItemId> ids);

    @GET
    @Path("/download/tasks")
    @Produces(TEXT_PLAIN)
    String downloadTaskReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType,
            @QueryParam("configurationItemIds") List<ConfigurationItemId> ids);

    /**
     * Takes the same four query parameters as /tasks.
     */
    @GET
    @Path("/cloudTasks")
    Report getCloudTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType,
            @QueryParam("configurationItemIds") List<ConfigurationItemId> ids);

    @GET
    @Path("/download/cloudTasks")
    @Produces(TEXT_PLAIN)
    String downloadCloudTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType,
            @QueryParam("configurationItemIds") List<ConfigurationItemId> ids);

    /**
     * Takes no parameters and returns ids only.
     */
    @GET
    @Path("/cloudEnvironmentTemplates")
    List<ConfigurationItemId> listCloudEnvironmentTemplates();

    /**
     * filterType is the first Java parameter here. Binding goes by query name, so HTTP clients are
     * unaffected, but Java callers of this interface must mind the order.
     */
    @GET
    @Path("/deploymentsStateBreakdown")
    Report deploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end,
            @QueryParam("configurationItemIds") List<ConfigurationItemId> ids);

    @GET
    @Path("/download/deploymentsStateBreakdown")
    @Produces(TEXT_PLAIN)
    String downloadDeploymentsStateBreakdown(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end,
            @QueryParam("configurationItemIds") List<ConfigurationItemId> ids);

    @GET
    @Path("/deploymentsKeyIndicator")
    Report deploymentsKeyIndicator(@QueryParam("begin") Date begin, @QueryParam("end") Date end, @QueryParam("filterType") String filterType,
            @QueryParam("configurationItemIds") List<ConfigurationItemId> ids);

    /**
     * The Java parameter order differs from deploymentsKeyIndicator above, although the query
     * names match.
     */
    @GET
    @Path("/download/deploymentsKeyIndicator")
    @Produces(TEXT_PLAIN)
    String downloadDeploymentsKeyIndicator(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin, @QueryParam("end") Date end,
            @QueryParam("configurationItemIds") List<ConfigurationItemId> ids);

    /**
     * filterType again comes first among the Java parameters.
     */
    @GET
    @Path("/deploymentsKeyIndicatorAggregated")
    Report deploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin,
            @QueryParam("end") Date end, @QueryParam("configurationItemIds") List<ConfigurationItemId> ids);

    @GET
    @Path("/download/deploymentsKeyIndicatorAggregated")
    @Produces(TEXT_PLAIN)
    String downloadDeploymentsKeyIndicatorAggregatedByFilterType(@QueryParam("filterType") String filterType, @QueryParam("begin") Date begin,
            @QueryParam("end") Date end, @QueryParam("configurationItemIds") List<ConfigurationItemId> ids);

    /** Either date may be left out. */
    @GET
    @Path("/controlTasks")
    Report getControlTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end);

    /**
     * Plain-text twin of the control tasks report, with the same optional begin and end.
     */
    @GET
    @Path("/download/controlTasks")
    @Produces(TEXT_PLAIN)
    String downloadControlTasksReport(@QueryParam("begin") Date begin, @QueryParam("end") Date end);

    /** widgetName: a WidgetRegistry widget type, in any case. */
    @GET
    @Path("/dashboard/{widgetName}")
    Report getDashboardWidgetReport(@PathParam("widgetName") String widgetName, @QueryParam("begin") Date begin, @QueryParam("end") Date end);

    /**
     * Takes no parameters and returns ids only.
     */
    @GET
    @Path("/environments")
    List<ConfigurationItemId> listEnvironments();
}
