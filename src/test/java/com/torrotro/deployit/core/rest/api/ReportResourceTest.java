/*
 * Tests the report resource in two ways: over HTTP as the deployer, and by calling the
 * ReportResource bean directly under a user installed with signIn. Each report must agree between
 * its XML and its CSV download. Task views must nest blocks the way the XStream converters write
 * them, and access checks must follow the grant lists built here. Widget figures are compared with
 * exact CSV computed from the archive bean. The signed-in user is held in static state, so signOut
 * clears it after each test.
 */
package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.core.api.resteasy.Date;
import com.torrotro.deployit.core.rest.api.reports.ReportUtils;
import com.torrotro.deployit.core.rest.api.reports.widgets.WidgetRegistry;
import com.torrotro.deployit.core.rest.api.support.TaskPermissionFilter;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.deployit.security.UsersPropertiesSignIn;
import com.torrotro.deployit.task.archive.ArchivedTask;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The reports over HTTP, and their rules over conf/archive.xml. */
class ReportResourceTest {

    /**
     * This query span covers a full calendar year.
     */
    private static final String YEAR = "begin=2023-01-01&end=2023-12-31";

    /**
     * Both beans come from the shared TestServer context, which is started on first use.
     */
    private final ReportResource reports = TestServer.context().getBean(ReportResource.class);
    private final JcrTaskArchive archive = TestServer.context().getBean(JcrTaskArchive.class);

    @AfterEach
    void signOut() {
        UsersPropertiesSignIn.setCurrentUser(null);
    }

    /**
     * Builds a single user u whose value is the password, optionally followed by a role, together
     * with its grants. It then signs in as u:pw, so passwordAndRole must begin with pw.
     */
    private static void signIn(String passwordAndRole, String grants) {
        Properties users = new Properties();
        users.setProperty("u", passwordAndRole);
        users.setProperty("grants.u", grants);
        UsersPropertiesSignIn.setCurrentUser(new UsersPropertiesSignIn(users).authenticate("Basic " + Base64.getEncoder().encodeToString("u:pw".getBytes())));
    }

    private static String get(String path) {
        // Goes over HTTP as the deployer, so the user set by signIn plays no part here.
        return TestServer.get("/report/" + path, "deployer:deployer").body();
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "deploymentsForEnvironment?environment=Environments/Test&date=2023-02-28 | 5 | d08,PetClinic,2.0,UPGRADE,CANCELLED",
            "tasks?begin=2023-02-06&end=2023-02-20&filterType=application&configurationItemIds=Applications/PetClinic | 3 | d08,PetClinic,2.0,Test",
            "cloudTasks?" + YEAR + "&filterType=cloud_environment_template&configurationItemIds=Infrastructure/Templates/Large | 2 | k02,destroy",
            "deploymentsStateBreakdown?filterType=environment&" + YEAR + "&configurationItemIds=Environments/Test | 2 | Environments/Test,3,1,2,6",
            "deploymentsKeyIndicator?" + YEAR + " | 2 | 12,83,2,314",
            "deploymentsKeyIndicatorAggregated?filterType=Application&" + YEAR + "&configurationItemIds=Applications/Backend | 2 | Applications/Backend,6,83,1,437",
            "controlTasks | 2 | c01,Infrastructure/host1,DONE"})
    void givesEachReportAsXmlAndCsv(String query, int lines, String line) {
        // split counts the text before the first line element as well, so an expected 5 means four
        // line elements.
        assertEquals(lines, get(query).split("<line>").length, query);
        // The first request returns a download path. Fetching that path under /download/ gives the
        // CSV, whose header plus four rows also splits into 5.
        String csv = TestServer.get("/download/" + get("download/" + query), "deployer:deployer").body();
        assertEquals(lines, csv.split("\n").length, csv);
        // Prefixing a newline makes the expected row match only from the start of a line, never
        // the header.
        assertTrue(csv.contains("\n" + line), csv);
    }

    @Test
    void givesTasksTemplatesEnvironmentsAndWidgets() {
        // (?s) lets the dots cross newlines, so the pattern checks that the three step texts
        // appear in this order.
        assertTrue(get("task/d01").matches("(?s).*Copy war.*Start<.*Check.*"));
        String blocks = get("task/d01/block");
        // The block view nests step-block elements inside block elements, with two-space
        // indentation per level.
        assertTrue(blocks.contains("<block id=\"0_1\" description=\"Deploy\">\n      <step-block id=\"0_1_1\" description=\"Copy\">"), blocks);
        // The block view is written without steps, so no step element appears.
        assertFalse(blocks.contains("<step "), blocks);
        // Three split parts means block 0_2 holds two steps.
        assertEquals(3, get("task/d01/block/0_2").split("<step>").length);
        // 0_1 is a container rather than a step block, so asking for its steps gives 400.
        assertEquals(400, TestServer.get("/report/task/d01/block/0_1", "admin:admin").statusCode());
        assertTrue(get("cloudEnvironmentTemplates").matches("(?s).*Templates/Large\".*Templates/Small\".*"));
        assertTrue(get("environments").matches("(?s).*Environments/Dev\".*Environments/Test\".*"));
        // Every registered widget must produce at least one line over the window.
        for (WidgetRegistry widget : WidgetRegistry.values()) {
            assertTrue(get("dashboard/" + widget.getWidgetType() + "?begin=2023-01-01&end=2023-04-30").contains("<line>"), widget.name());
        }
        // The filter type team is refused with 400, and so is the unknown widget top6.
        assertEquals(400, TestServer.get("/report/download/tasks?" + YEAR + "&filterType=team", "admin:admin").statusCode());
        assertEquals(400, TestServer.get("/report/dashboard/top6?" + YEAR, "admin:admin").statusCode());
    }

    @Test
    void checksAccessToArchivedTasks() {
        // Grants are comma separated, each a permission optionally followed by the id it applies
        // to.
        signIn("pw", "report#view, read Environments/Dev, read Applications/PetClinic, controltask#execute Infrastructure,"
                + " read Environments/Cloud1, read Infrastructure/Templates/Small");
        // These three tasks fall under the grants above and pass, while the five below raise
        // PermissionDeniedException.
        List.of("d01", "c01", "k01").forEach(reports::getTaskWithBlock);
        List.of("d02", "d03", "c02", "c03", "k02").forEach(id -> assertThrows(PermissionDeniedException.class, () -> reports.getTaskWithBlock(id), id));
        // The admin role after the comma lets the user read c03 with no grants at all.
        signIn("pw,admin", "");
        reports.getTaskWithBlock("c03");
        signIn("pw", "read");
        // A bare read grant without report#view is not enough to view a task, a breakdown or the
        // template list.
        assertThrows(PermissionDeniedException.class, () -> reports.getTask("d01"));
        Date day = new Date("2023-02-06");
        assertThrows(PermissionDeniedException.class, () -> reports.deploymentsStateBreakdown("environment", day, day, List.of()));
        assertThrows(PermissionDeniedException.class, reports::listCloudEnvironmentTemplates);
    }

    @ParameterizedTest
    @CsvSource({"INITIAL, Dev, true", "INITIAL, Test, false", "UPGRADE, Test, true", "ROLLBACK, Dev, true", "ROLLBACK, Prod, false",
            "UNDEPLOY, Dev, false", "CONTROL, Dev, true", "INSPECTION, Dev, false", "INITIAL, , true", "DISCOVER, Prod, true", ", Prod, true"})
    void filtersTasksByTheRightOfTheirType(String taskType, String environmentId, boolean passes) {
        // Grants: initial deployment on Dev, upgrade on Test, and control task execution on Dev.
        signIn("pw", "deploy#initial Dev, deploy#upgrade Test, controltask#execute Dev");
        Map<String, String> metadata = new HashMap<>();
        metadata.put("taskType", taskType);
        metadata.put("environment_id", environmentId);
        // The archived task carries only an id, a state and the metadata the filter reads.
        assertEquals(passes, new TaskPermissionFilter().test(new ArchivedTask("t", null, TaskExecutionState.DONE, null, null, 0, null, metadata, null)));
    }

    private String widget(String name) {
        // Computes the widget straight from the archive over a fixed window and converts the
        // result to CSV, bypassing HTTP.
        return ReportUtils.toCsv(WidgetRegistry.valueOf(name).getWidget(archive).getReport(DateTime.parse("2023-01-01"), DateTime.parse("2023-04-30")));
    }

    @Test
    void ranksTop5ByCountThenLowerTotal() {
        String header = "application,environment,numOfDeployments,totalDeployments,percentage\n";
        // Rows are ranked by count descending, and ties go to the lower total. The percentage is
        // count over total times 100, rounded to two places with trailing zeros dropped, so 2/3
        // gives 66.67 and 1/2 gives 50.
        assertEquals(header + "PetClinic,Dev,2,3,66.67\nBackend,Test,2,3,66.67\nPetClinic,Test,1,2,50\nBackend,Dev,1,2,50\n", widget("TOP5SUCCESSFULDEPLOYMENTS"));
        // Both rows have count 1, so Backend on Dev (1 of 2) ranks above PetClinic on Dev (1 of
        // 3).
        assertEquals(header + "Backend,Dev,1,2,50\nPetClinic,Dev,1,3,33.33\n", widget("TOP5RETRIEDDEPLOYMENTS"));
    }

    @Test
    void takes80thPercentilesAndClustersDurationsByStandardDeviation() {
        assertEquals("month,timeScale,deploymentTime\n2023-01,MINS,5.08\n2023-02,MINS,0\n2023-03,MINS,14.33\n2023-04,MINS,1.17\n", widget("DEPLOYMENTTRENDPERCENTILE"));
        // The bucket edges lie 4:02 apart. Eight durations fall 0, 6, 1, 0, 1 across the buckets,
        // which gives 0, 75, 12.5, 0 and 12.5 percent.
        assertEquals("interval,deploymentPercent,numOfDeployment\n<1:03,0,0\n1:03 - 5:05,75,6\n5:05 - 9:07,12.5,1\n9:07 - 13:09,0,0\n>13:09,12.5,1\n",
                widget("DEPLOYMENTDURATION"));
    }
}
