/*
 * Collects optional criteria for choosing archived tasks and tests a task against them in matches.
 * The builder methods set fields on this instance and return it for chaining; a criterion left
 * unset is skipped, so a fresh instance matches every task. Date bounds are widened to whole days,
 * and the metadata filter compares a task's metadata value under the key of filterType with values
 * made by FilterType.
 */
package com.torrotro.deployit.task;

import com.torrotro.deployit.engine.api.dto.ConfigurationItemId;
import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.engine.api.execution.TaskState;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

/** An unset criterion matches every task; a range covers whole days of start. */
public class ArchivedTaskSearchParameters {

    private Set<TaskType> types;
    private DateTime from;
    private DateTime until;
    private boolean completed;
    /**
     * While NONE, the metadata filter is off whatever filterValues holds.
     */
    private FilterType filterType = FilterType.NONE;
    /** The metadata values of the filter; null lets every task that has one pass. */
    private Set<String> filterValues;

    public ArchivedTaskSearchParameters() {
    }

    /** The criteria are replaced, never changed, so a copy may share them. */
    public ArchivedTaskSearchParameters(ArchivedTaskSearchParameters other) {
        types = other.types;
        from = other.from;
        until = other.until;
        completed = other.completed;
        filterType = other.filterType;
        filterValues = other.filterValues;
    }

    public ArchivedTaskSearchParameters thatAreOfType(Set<TaskType> types) {
        this.types = types;
        return this;
    }

    /** Either end may be null for an open range. */
    public ArchivedTaskSearchParameters createdBetween(DateTime begin, DateTime end) {
        // The start moves back to midnight, so a begin in the afternoon still lets in tasks
        // started that morning.
        from = begin == null ? null : begin.withTimeAtStartOfDay();
        return createdOnOrBefore(end);
    }

    public ArchivedTaskSearchParameters createdOnOrBefore(DateTime end) {
        // The bound becomes the next midnight and is exclusive in matches, so an end at 10:00 lets
        // in every task started before 00:00 of the following day.
        until = end == null ? null : end.withTimeAtStartOfDay().plusDays(1);
        return this;
    }

    public ArchivedTaskSearchParameters thatCompleted() {
        completed = true;
        return this;
    }

    public ArchivedTaskSearchParameters forEnvironment(String environmentId) {
        return forFilterType(FilterType.ENVIRONMENT, List.of(ConfigurationItemId.valueOf(environmentId)));
    }

    public ArchivedTaskSearchParameters forAllCloudEnvironmentTemplates() {
        // With null values, any task that has a template id in its metadata passes.
        return forFilterType(FilterType.CLOUD_ENVIRONMENT_TEMPLATE, null);
    }

    public ArchivedTaskSearchParameters forFilterType(FilterType filterType, List<ConfigurationItemId> ids) {
        this.filterType = filterType;
        // Ids are turned into their metadata form first, so for APPLICATION only the part after
        // the last slash is kept.
        filterValues = ids == null ? null : ids.stream().map(id -> filterType.toMetadataValue(id.getId())).collect(Collectors.toSet());
        return this;
    }

    public boolean matches(TaskState task) {
        // Types are compared by name with the taskType metadata entry; a task without that entry
        // matches no type, and an empty set of types matches nothing, unlike null.
        return (types == null || types.stream().anyMatch(type -> type.name().equals(TaskMetadata.getMetadata(task, "taskType"))))
                && (from == null || !task.getStartDate().isBefore(from))
                && (until == null || task.getStartDate().isBefore(until))
                && (!completed || task.getState() == TaskExecutionState.DONE)
                && (filterType == FilterType.NONE || matchesFilter(TaskMetadata.getMetadata(task, filterType.getMetadataKey())));
    }

    private boolean matchesFilter(String value) {
        // A task lacking the filter's metadata key never matches, even when filterValues is null.
        return value != null && (filterValues == null || filterValues.contains(value));
    }
}
