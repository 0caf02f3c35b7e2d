package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.engine.api.execution.TaskExecutionState;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.Map;

/**
 * Retrieves top 5 deployment tasks included in one of the following categories:
 * <ul>
 *   <li>Successful without failure.</li>
 * </ul>
 *
 * The percentage for every application+environment refers to the total number of tasks that were executed for that particular application+environment
 * that belong to this category.
 */
public class Top5SuccessfulDeployments extends Top5DeploymentsByState {

	public Top5SuccessfulDeployments(JcrTaskArchive taskArchive) {
		super(taskArchive);
	}

	@Override
	boolean accept(Map<String, Object> line) {
		// Keeps DONE rows with no failures. Together with Top5RetriedDeployments, DONE rows are
		// split by failure count with no overlap.
		return (TaskExecutionState.DONE.equals(line.get(STATE)) && (Integer) line.get(FAILURE_COUNT) == 0);
	}
}
