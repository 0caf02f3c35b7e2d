/*
 * Serves report and archived-task queries from the task archive: each public method first requires
 * the report-view permission, validates its dates and ids, fills a report object's search
 * parameters and returns the built Report. The download variants call their matching report method
 * inside cleanOnException, then createDownloadToken writes that report as CSV into the current
 * working directory and registers the file with DownloadResource, returning the token to the
 * client. Archived-task lookups add a per-task check that picks a cloud, control or deployment
 * permission rule from the task's metadata, using the repository only to turn an application name
 * into its id.
 */
package com.torrotro.deployit.core.rest.api;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.io.Files;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.api.InternalReportProxy;
import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.rest.api.reports.AggregatedDeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.ControlTasksReport;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsForEnvironmentReport;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsKeyIndicator;
import com.torrotro.deployit.core.rest.api.reports.DeploymentsStateBreakdownReport;
import com.torrotro.deployit.core.rest.api.reports.ProvisioningReport;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.core.rest.api.reports.TaskReport;
import com.torrotro.deployit.core.rest.api.reports.widgets.WidgetRegistry;
import com.torrotro.deployit.core.rest.resteasy.Workdir;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.core.rest.secured.AbstractSecuredResource;
import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.execution.BlockState;
import com.torrotro.deployit.engine.api.execution.StepBlockState;
import com.torrotro.deployit.engine.api.execution.TaskWithBlock;
import com.torrotro.deployit.engine.api.execution.TaskWithSteps;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.permission.PermissionHelper;
import com.torrotro.deployit.task.FilterType;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.collect.Lists.transform;
import static com.torrotro.deployit.checks.Checks.checkTrue;
import static com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate.cleanOnException;
import static com.torrotro.deployit.security.PermissionDeniedException.withMessage;
import static com.torrotro.deployit.security.permission.DeployitPermissions.CONTROLTASK_EXECUTE;
import static com.torrotro.deployit.security.permission.PlatformPermissions.READ;
import static com.torrotro.deployit.security.permission.PlatformPermissions.REPORT_VIEW;
import static com.torrotro.deployit.task.FilterType.NONE;

@SuppressWarnings({"UnusedDeclaration"})
@Controller
public class ReportResource extends AbstractSecuredResource implements InternalReportProxy {

    // Renders dates as a four-digit year, month and day run together with no separators; it is
    // used only to build download file names.
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyyMMdd");

    // Source of every report and archived task; each report class is constructed around it on
    // every call.
    @Autowired
    private JcrTaskArchive taskArchive;

    // Registers the written CSV files and hands back the download token that the download methods
    // return.
    @Autowired
    private DownloadResource downloadResource;

    // Used only to turn an archived deployment's application name into its configuration item id
    // for the permission check.
    @Autowired
    private RepositoryService repositoryService;

    /**
     * Using the report 'deployments for environment', return a Report that lists all deployments directed at the specified environment
     * and created on or before the specified calendar.
     *
     * @param environmentId id of the environment
     * @param endDate       end of date range for deployments
     * @return a Report object containing all deployments that have taken place on the environment, created on the specified day or earlier.
     */
    public Report deploymentsForEnvironment(String environmentId, Date endDate) {
        checkPermission(REPORT_VIEW);
        Checks.checkNotNull(environmentId, "environment");
        Checks.checkNotNull(endDate, "date");
        // A Date wrapper with no calendar is rejected as well as a null wrapper, and both report
        // the same name.
        Checks.checkNotNull(endDate.getCalendar(), "date");

        DeploymentsForEnvironmentReport report = new DeploymentsForEnvironmentReport(taskArchive);
        // Only an upper bound is set: the report covers everything created on or before the end
        // date, with no start.
        report.getSearchParameters().forEnvironment(environmentId).createdOnOrBefore(endDate.asDateTime());
        return report.report();
    }

    /**
     * Using the report 'deployments for environment', return a download token that links to a CSV file that lists all deployments directed at the specified environment
     * and created on or before the specified calendar.
     *
     * @param environmentId id of the environment
     * @param endDate           up to and including this date the deployments are listed
     * @return download token.
     */
    @Workdir(prefix = "download")
    public String downloadDeploymentsForEnvironment(String environmentId, Date endDate) {
        // Checked here as well as in deploymentsForEnvironment, which the callback calls again.
        checkPermission(REPORT_VIEW);

        return cleanOnException(workDir -> {
            Report report = deploymentsForEnvironment(environmentId, endDate);
            // Slashes in the id would be taken as directory separators inside the working
            // directory, so they become underscores: an id like Environments/Dev gives
            // deployments-Environments_Dev-<date>.csv.
            String fileName = String.format("deployments-%s-%s.csv", environmentId.replaceAll("/", "_"), DATE_FORMAT.print(endDate.asDateTime()));
            return createDownloadToken(report, fileName);
        });
    }


    @Override
    @Deprecated
    public TaskWithSteps getTask(String taskId) {
        // Loads the task with its steps and wraps it in TaskWithStepsView for the step-list shape;
        // getTaskWithBlock skips step loading.
        return new TaskWithStepsView(retrieveTask(taskId, true));
    }

    public TaskWithBlock getTaskWithBlock(String taskId) {
        return retrieveTask(taskId, false);
    }

    // Shared by both task getters: loads the task with or without steps as loadSteps says, and
    // returns it only after checkAccessTo accepts its metadata.
    private TaskWithBlock retrieveTask(String taskId, boolean loadSteps) {
        checkPermission(REPORT_VIEW);

        final TaskWithBlock t = taskArchive.getTask(taskId, loadSteps);

        checkAccessTo(t.getMetadata());

        return t;
    }

    public StepBlockState getStepBlock(String taskId, String blockId) {
        checkPermission(REPORT_VIEW);
        // Access is decided from the task's metadata alone before the block is read, so the block
        // is fetched only for permitted callers.
        checkAccessTo(taskArchive.getTaskMetadata(taskId));

        final BlockState block = taskArchive.getBlock(taskId, blockId);
        // Only leaf blocks carry steps; a composite block ends in a DeployitException naming both
        // ids.
        if (block instanceof StepBlockState) {
            return (StepBlockState) block;
        } else {
            throw new DeployitException("Block [%s] from task [%s] is a composite block so it has no steps", blockId, taskId);
        }

    }

    // Exactly one rule is chosen: a cloudOperation entry wins even when taskType is CONTROL, then
    // the control rule applies, and anything else, including a missing taskType, is treated as a
    // deployment.
    private void checkAccessTo(Map<String, String> taskMetadata) {
        boolean isControlTask = TaskType.CONTROL.name().equals(taskMetadata.get("taskType"));
        boolean isCloudTask = taskMetadata.get("cloudOperation") != null;

        if (isCloudTask) {
            doCloudTaskPermissionCheck(taskMetadata);

        } else if (isControlTask) {

            doControlTaskPermissionCheck(taskMetadata);

        } else {

            doDeploymentTaskPermissionCheck(taskMetadata);
        }
    }

    private void doDeploymentTaskPermissionCheck(Map<String, String> taskMetadata) {
        // The archived task can only be viewed with read permission on both the environment and the application it was stored for.
        String envId = taskMetadata.get("environment_id");

        String appName = taskMetadata.get("application");
        // The metadata stores the application by name, so it is searched by Application type and
        // that name; zero matches and several same-named applications both end in the error below.
        List<ConfigurationItemData> applications = repositoryService.list(new SearchParameters().setType(Type.valueOf(Application.class)).setName(appName));
        if (applications.size() != 1) {
            throw new DeployitException("Unable to locate application for report");
        }
        String appId = applications.get(0).getId();

        // Both reads are required; lacking either one refuses the task.
        if (!hasPermission(READ, envId) || !hasPermission(READ, appId)) {
            throw withMessage("You need read permissions for both the environment and application to view the archived task.");
        }
    }

    private void doControlTaskPermissionCheck(Map<String, String> taskMetadata) {
        String ciID = taskMetadata.get("controlTaskTargetCI");
        // A missing or empty target CI id is refused unless the current user is an admin.
        if (Strings.isNullOrEmpty(ciID) && !PermissionHelper.isCurrentUserAdmin()) {
            throw withMessage("Control tasks that don't have their target CI archived can only be viewed by admin.");
        }
        // Needs the control-task execute permission, not read, on the target CI.
        if (!hasPermission(CONTROLTASK_EXECUTE, ciID)) {
            throw withMessage("You need controltask#execute permission on an archived control task's target CI to view it.");
        }
    }

    private void doCloudTaskPermissionCheck(Map<String, String> taskMetadata) {
        // Cloud tasks need read on both the cloud environment and the template recorded for it.
        String cloudEnvId = taskMetadata.get("cloudEnvironmentId");
        String cloudTemplId = taskMetadata.get("cloudEnvironmentTemplateId");
        if (!hasPermission(READ, cloudEnvId) || !hasPermission(READ, cloudTemplId)) {
            throw withMessage("You need read permissions for both the environment and the environment template to view the archived cloud task.");
        }
    }

    public Report getTaskReport(Date beginDate, Date endDate, String filterType, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);
        Checks.checkNotNull(beginDate, "begin");
        Checks.checkNotNull(endDate, "end");

        TaskReport report = new TaskReport(taskArchive);
        report.getSearchParameters().createdBetween(beginDate.asDateTime(), endDate.asDateTime());
        // A null filter type leaves only the creation range; otherwise the name is upper-cased to
        // match a FilterType, so "none" maps to NONE and likewise applies no filter.
        if (filterType != null) {
            FilterType filter = FilterType.valueOf(filterType.toUpperCase());
            if (filter != NONE) {
                report.getSearchParameters().forFilterType(filter, configurationItemIds);
            }
        }
        return report.report();
    }

    @Workdir(prefix = "download")
    public String downloadTaskReport(Date beginDate, Date endDate, String filterType, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);

        return cleanOnException(workDir -> {
            Report report = getTaskReport(beginDate, endDate, filterType, configurationItemIds);
            String fileName = String.format("tasks-%s-%s.csv", DATE_FORMAT.print(beginDate.asDateTime()), DATE_FORMAT.print(endDate.asDateTime()));

            return createDownloadToken(report, fileName);
        });
    }

    public Report getCloudTasksReport(Date beginDate, Date endDate, String filterType, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);
        Checks.checkNotNull(beginDate, "begin");
        Checks.checkNotNull(endDate, "end");

        ProvisioningReport report = new ProvisioningReport(taskArchive);
        report.getSearchParameters().createdBetween(beginDate.asDateTime(), endDate.asDateTime());
        // Unlike the task report, no filter here means all cloud environment templates rather than
        // an unfiltered search; a null type counts as NONE.
        FilterType filter = filterType == null ? NONE : FilterType.valueOf(filterType.toUpperCase());
        if (filter == NONE) {
            report.getSearchParameters().forAllCloudEnvironmentTemplates();
        } else {
            report.getSearchParameters().forFilterType(filter, configurationItemIds);
        }

        return report.report();
    }

    @Workdir(prefix = "download")
    public String downloadCloudTasksReport(Date beginDate, Date endDate, String filterType, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);

        return cleanOnException(workDir -> {
            Report report = getCloudTasksReport(beginDate, endDate, filterType, configurationItemIds);
            String fileName = String.format("tasks-%s-%s.csv", DATE_FORMAT.print(beginDate.asDateTime()), DATE_FORMAT.print(endDate.asDateTime()));
            return createDownloadToken(report, fileName);
        });
    }

    public List<ConfigurationItemId> listCloudEnvironmentTemplates() {
        checkPermission(REPORT_VIEW);
        List<String> templateList = taskArchive.getCloudEnvironmentTemplates();
        // transform yields a lazy view, so it is copied into a new list; each archived template
        // name becomes an id of type cloud.EnvironmentTemplate.
        return Lists.newArrayList(transform(templateList, toConfigurationItemId("cloud.EnvironmentTemplate")));
    }

    public Report deploymentsStateBreakdown(String filterType, Date beginDate, Date endDate, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);
        Checks.checkNotNull(filterType, "filterType");
        Checks.checkNotNull(beginDate, "begin");
        Checks.checkNotNull(beginDate.getCalendar(), "begin");
        Checks.checkNotNull(endDate, "end");
        Checks.checkNotNull(endDate.getCalendar(), "end");
        Checks.checkNotNull(configurationItemIds, "configurationItemIds");

        DeploymentsStateBreakdownReport report = new DeploymentsStateBreakdownReport(taskArchive);
        report.getSearchParameters().createdBetween(beginDate.asDateTime(), endDate.asDateTime());
        // Here the filter type is mandatory and goes to report() itself together with the ids,
        // which must not be null, instead of into the search parameters.
        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());

        return report.report(reportFilterType, configurationItemIds);
    }

    @Workdir(prefix = "download")
    public String downloadDeploymentsStateBreakdown(String filterType, Date beginDate, Date endDate, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);

        return cleanOnException(workDir -> {
            Report report = deploymentsStateBreakdown(filterType, beginDate, endDate, configurationItemIds);
            String fileName = String.format("deployments-by-state-%s-%s.csv", DATE_FORMAT.print(beginDate.asDateTime()), DATE_FORMAT.print(endDate.asDateTime()));
            return createDownloadToken(report, fileName);
        });
    }

    public Report deploymentsKeyIndicator(Date beginDate, Date endDate, String filterType, List<ConfigurationItemId> configItemIds) {
        checkPermission(REPORT_VIEW);
        Checks.checkNotNull(beginDate, "begin");
        Checks.checkNotNull(beginDate.getCalendar(), "begin");
        Checks.checkNotNull(endDate, "end");
        Checks.checkNotNull(endDate.getCalendar(), "end");

        DeploymentsKeyIndicator report = new DeploymentsKeyIndicator(taskArchive);
        report.getSearchParameters().createdBetween(beginDate.asDateTime(), endDate.asDateTime());
        // Same optional filter handling as getTaskReport: null or NONE means only the date range
        // applies.
        if (filterType != null) {
            FilterType filter = FilterType.valueOf(filterType.toUpperCase());
            if (filter != NONE) {
                report.getSearchParameters().forFilterType(filter, configItemIds);
            }
        }
        return report.report();
    }

    public Report getControlTasksReport(Date beginDate, Date endDate) {
        checkPermission(REPORT_VIEW);
        // Both bounds are optional, but a supplied Date must carry a calendar; a missing bound
        // reaches ControlTasksReport as a null DateTime.
        checkTrue(beginDate == null || beginDate.getCalendar() != null, "If begin date is specified, its calendar must be filled");
        checkTrue(endDate == null || endDate.getCalendar() != null, "If end date is specified, its calendar must be filled");

        DateTime startDate = beginDate == null ? null : beginDate.asDateTime();
        DateTime endDT = endDate == null ? null : endDate.asDateTime();

        return new ControlTasksReport(taskArchive, startDate, endDT, CONTROLTASK_EXECUTE.getPermissionHandler()).createReport();
    }

    public Report deploymentsKeyIndicatorAggregatedByFilterType(String filterType, Date beginDate, Date endDate, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);

        Checks.checkNotNull(filterType, "filterType");
        Checks.checkNotNull(beginDate, "begin");
        Checks.checkNotNull(beginDate.getCalendar(), "begin");
        Checks.checkNotNull(endDate, "end");
        Checks.checkNotNull(endDate.getCalendar(), "end");
        Checks.checkNotNull(configurationItemIds, "configurationItemIds");
        FilterType reportFilterType = FilterType.valueOf(filterType.toUpperCase());
        AggregatedDeploymentsKeyIndicator report = new AggregatedDeploymentsKeyIndicator(taskArchive);
        // The range is built from the raw calendars with new DateTime rather than through
        // asDateTime as the other reports do.
        report.getSearchParameters().createdBetween(new DateTime(beginDate.getCalendar()), new DateTime(endDate.getCalendar()));

        return report.report(reportFilterType, configurationItemIds);
    }

    @Workdir(prefix = "download")
    public String downloadControlTasksReport(Date beginDate, Date endDate) {
        checkPermission(REPORT_VIEW);
        return cleanOnException(workDir -> {
            Report report = getControlTasksReport(beginDate, endDate);
            // Open bounds still need a name: a missing begin falls back to a fixed year-one start
            // and a missing end to the current time, for the file name only, while the report
            // itself received the nulls.
            DateTime beginDT = beginDate != null ? beginDate.asDateTime() : new DateTime(1, 1, 1, 0, 0, 0);
            DateTime endDT = endDate != null ? endDate.asDateTime() : new DateTime();
            String fileName = String.format("tasks-%s-%s.csv", DATE_FORMAT.print(beginDT), DATE_FORMAT.print(endDT));
            return createDownloadToken(report, fileName);
        });
    }


    @Workdir(prefix = "download")
    public String downloadDeploymentsKeyIndicator(String filterType, Date beginDate, Date endDate, List<ConfigurationItemId> configItemIds) {
        checkPermission(REPORT_VIEW);
        return cleanOnException(workDir -> {
            Report report = deploymentsKeyIndicator(beginDate, endDate, filterType, configItemIds);
            // Both dates are already known to be non-null here, because deploymentsKeyIndicator
            // has checked them before this line runs.
            String fileName = String.format("deployments-key-indicator-%s-%s.csv", DATE_FORMAT.print(beginDate.asDateTime()), DATE_FORMAT.print(endDate.asDateTime()));
            return createDownloadToken(report, fileName);
        });
    }

    @Workdir(prefix = "download")
    public String downloadDeploymentsKeyIndicatorAggregatedByFilterType(String filterType, Date beginDate, Date endDate, List<ConfigurationItemId> configurationItemIds) {
        checkPermission(REPORT_VIEW);
        return cleanOnException(workDir -> {
            Report report = deploymentsKeyIndicatorAggregatedByFilterType(filterType, beginDate, endDate, configurationItemIds);

            // The filter type goes into the name exactly as passed, before any upper-casing.
            String fileName = String.format("aggregated-deployments-key-indicator-%s-%s-%s.csv",
                    filterType, DATE_FORMAT.print(beginDate.asDateTime()), DATE_FORMAT.print(endDate.asDateTime()));

            return createDownloadToken(report, fileName);
        });
    }

    public Report getDashboardWidgetReport(String widgetName, Date beginDate, Date endDate) {
        checkPermission(REPORT_VIEW);

        Checks.checkNotNull(widgetName, "widget");
        Checks.checkNotNull(beginDate, "begin");
        Checks.checkNotNull(beginDate.getCalendar(), "begin");
        Checks.checkNotNull(endDate, "end");
        Checks.checkNotNull(endDate.getCalendar(), "end");
        // Begin must not be after end; equal instants pass, giving a zero-length range.
        checkArgument(beginDate.getCalendar().getTime().compareTo(endDate.getCalendar().getTime()) <= 0);

        // The widget name is upper-cased to pick a WidgetRegistry constant, whose widget is built
        // over the task archive and asked for the range.
        return WidgetRegistry.valueOf(widgetName.toUpperCase()).getWidget(taskArchive).getReport(beginDate.asDateTime(), endDate.asDateTime());
    }

    public List<ConfigurationItemId> listEnvironments() {
        checkPermission(REPORT_VIEW);
        List<String> environments = taskArchive.getAllEnvironments();
        // Sorts the list the archive returned in place, in natural string order, so environments
        // come back alphabetically.
        Collections.sort(environments);
        return Lists.newArrayList(transform(environments, toConfigurationItemId("udm.Environment")));
    }

    private static Function<String, ConfigurationItemId> toConfigurationItemId(final String type) {
        // Type.valueOf runs for each element as the list is converted, giving every id the same
        // given type.
        return input -> new ConfigurationItemId(input, Type.valueOf(type));
    }

    /*
    Util method
     */

    /**
     * This method is supposed to be used only inside the <code>cleanOnException</code> method.
     */
    private String createDownloadToken(Report report, String fileName) {
        try {
            // The caller's file name is placed inside the current working directory taken from
            // WorkdirHolder.
            File to = new File(WorkdirHolder.get().getPath(), fileName);
            // Written in the platform default charset, so the CSV encoding follows the server's
            // settings.
            Files.write(ReportUtils.toCsv(report), to, Charset.defaultCharset());

            return downloadResource.register(to, WorkdirHolder.get(), "text/csv");

        } catch (Exception re) {
            LoggerFactory.getLogger(getClass()).error("Oops!", re);
            WorkdirHolder.get().delete();
            throw new IllegalStateException(re);
        }
    }

    // Replaces the autowired archive used by every report and task lookup.
    public void setTaskArchive(JcrTaskArchive taskArchive) {
        this.taskArchive = taskArchive;
    }

    // Replaces the repository used for the application lookup in the deployment permission check.
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }
}
