/*
 * Holds helpers shared by the report classes: a line of common task columns, outcome counts,
 * durations, and CSV rendering of a Report. Lines are insertion-ordered maps, so columns appear in
 * the order they were added. toCsv takes its columns from the union of all lines, in the order
 * they were first seen.
 */
package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.core.api.dto.Report;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskState;
import com.torrotro.deployit.task.TaskMetadata;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ReportUtils {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    /** A header of every column of the lines, then a row per line; a value with a comma, quote or line break is quoted. */
    public static String toCsv(Report report) {
        Set<String> columns = new LinkedHashSet<>();
        // A line that lacks a column gets an empty cell. For example, lines {a=x, b=y} and {a=z,
        // c=w} give the header a,b,c and the rows x,y, and z,,w.
        report.getLines().forEach(line -> columns.addAll(line.keySet()));
        StringBuilder csv = new StringBuilder();
        // Header names go through the same quoting as values.
        csv.append(columns.stream().map(ReportUtils::csvValue).collect(Collectors.joining(","))).append('\n');
        for (Report.ReportLine line : report.getLines()) {
            csv.append(columns.stream().map(column -> csvValue(line.get(column))).collect(Collectors.joining(","))).append('\n');
        }
        return csv.toString();
    }

    private static String csvValue(String value) {
        // (?s) lets the dot match line breaks, so a newline anywhere in a value triggers quoting.
        // Inner quotes are doubled before wrapping, so say "hi", you becomes "say ""hi"", you".
        return value == null ? "" : value.matches("(?s).*[,\"\r\n].*") ? '"' + value.replace("\"", "\"\"") + '"' : value;
    }

    /** In milliseconds; 0 for a task without both dates. */
    public static long duration(TaskState task) {
        // A done task that lacks a date still enters averages with 0 ms.
        return task.getStartDate() == null || task.getCompletionDate() == null ? 0 : task.getCompletionDate().getMillis() - task.getStartDate().getMillis();
    }

    public static Report.ReportLine addTaskLine(Report report, TaskState task, String... metadataKeys) {
        Report.ReportLine line = report.addLine();
        line.addValue("taskId", task.getId());
        for (String key : metadataKeys) {
            // A null metadata value is written as an empty string, so the column is still present.
            line.addValue(key, TaskMetadata.getMetadata(task, key));
        }
        line.addValue("state", task.getState());
        line.addValue("owner", task.getOwner());
        line.addValue("startDate", task.getStartDate() == null ? null : DATE_TIME.print(task.getStartDate()));
        line.addValue("completionDate", task.getCompletionDate() == null ? null : DATE_TIME.print(task.getCompletionDate()));
        line.addValue("failureCount", task.getFailureCount());
        return line;
    }

    /** How many tasks were successful (done without failures), retried (done after failures) and aborted (not done). */
    public static Map<String, Integer> countOutcomes(Collection<? extends TaskState> tasks) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Seeding all three keys fixes their order and makes an outcome with no tasks show as 0.
        Stream.of("successful", "retried", "aborted").forEach(outcome -> counts.put(outcome, 0));
        // A task that is not done counts as aborted whatever its failure count. A done task with
        // failureCount 2 counts as retried, and a done task with 0 counts as successful.
        tasks.forEach(task -> counts.merge(task.getState() != TaskExecutionState.DONE ? "aborted" : task.getFailureCount() > 0 ? "retried" : "successful", 1, Integer::sum));
        return counts;
    }
}
