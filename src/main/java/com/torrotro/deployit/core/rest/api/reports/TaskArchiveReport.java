package com.torrotro.deployit.core.rest.api.reports;

import com.torrotro.deployit.task.ArchivedTaskSearchParameters;
import com.torrotro.deployit.task.TaskType;
import com.torrotro.deployit.task.archive.JcrTaskArchive;

import java.util.EnumSet;

/**
 * Base class for requesting data from the {@link JcrTaskArchive#searchTasksWithoutLoadingSteps(ArchivedTaskSearchParameters)}
 */
public abstract class TaskArchiveReport {
	protected final JcrTaskArchive taskArchive;
	/**
	 * getSearchParameters hands out this same instance, so filters a widget adds to it stay on it
	 * for later calls; cloneSearchParameters returns a separate object instead.
	 */
	private ArchivedTaskSearchParameters searchParameters;

	public TaskArchiveReport(JcrTaskArchive taskArchive) {
		this.taskArchive = taskArchive;
		this.searchParameters = new ArchivedTaskSearchParameters();
		// The default type filter includes ROLLBACK. The widgets that narrow it with thatAreOfType
		// leave ROLLBACK out.
		this.searchParameters.thatAreOfType(EnumSet.of(TaskType.INITIAL, TaskType.ROLLBACK, TaskType.UNDEPLOY, TaskType.UPGRADE));
	}

	public ArchivedTaskSearchParameters getSearchParameters() {
		return searchParameters;
	}

	/**
	 * Creates a new {@link ArchivedTaskSearchParameters} object initialized via a copy constructor with the existing parameters.
	 */
	public ArchivedTaskSearchParameters cloneSearchParameters() {
		return new ArchivedTaskSearchParameters(searchParameters);
	}
}
