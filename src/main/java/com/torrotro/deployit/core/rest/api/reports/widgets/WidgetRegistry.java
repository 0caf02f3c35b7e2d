/*
 * Ties each dashboard widget kind to a string name and a factory method. Each constant passes its
 * name to the constructor and overrides the abstract getWidget to build a new widget bound to the
 * given task archive, so nothing is cached between calls.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.task.archive.JcrTaskArchive;

/**
 * Enum for resolving the widget type: {@link WidgetRegistry#getWidget(JcrTaskArchive)}
 */
public enum WidgetRegistry {

	DEPLOYMENTSUCCESS("deploymentSuccess") {
		@Override
		public final Widget getWidget(JcrTaskArchive taskArchive) {
			return new DeploymentsPercentageWidgetData(taskArchive);
		}
	},
	DEPLOYMENTDURATION("deploymentDuration") {
		@Override
		public final Widget getWidget(JcrTaskArchive taskArchive) {
			// Buckets completed deployment durations into intervals set by the mean and the
			// standard deviation.
			return new DeploymentsDurationFrequencyWidget(taskArchive);
		}
	},
	DEPLOYMENTTREND("deploymentTrend") {
		@Override
		public Widget getWidget(JcrTaskArchive taskArchive) {
			return new DeploymentTrendsWidget(taskArchive);
		}
	},
	DEPLOYMENTTRENDPERCENTILE("deploymentTrendPercentile") {
		@Override
		public Widget getWidget(JcrTaskArchive taskArchive) {
			// Reports the 80th percentile of completed deployment durations for each month in the
			// range.
			return new DeploymentTrendsPercentileWidget(taskArchive);
		}
	},
	TOP5SUCCESSFULDEPLOYMENTS("top5SuccessfulDeployments") {
		@Override
		public Widget getWidget(JcrTaskArchive taskArchive) {
			// Counts only DONE groups with a failure count of zero.
			return new Top5SuccessfulDeployments(taskArchive);
		}
	},
	TOP5RETRIEDDEPLOYMENTS("top5RetriedDeployments") {
		@Override
		public Widget getWidget(JcrTaskArchive taskArchive) {
			// Counts only DONE groups with a failure count above zero.
			return new Top5RetriedDeployments(taskArchive);
		}
	},
	TOP5LONGESTRUNNINGDEPLOYMENTS("top5LongestRunningDeployments") {
		@Override
		public Widget getWidget(JcrTaskArchive taskArchive) {
			return new Top5LongestRunningDeployments(taskArchive);
		}
	};

	/**
	 * Set once by the constructor.
	 */
	private String widgetName;

	WidgetRegistry(String widgetName) {
		this.widgetName = widgetName;
	}

	/** The name of the Widget type */
	public final String getWidgetType() {
		return widgetName;
	}

	/** Returns the appropriate instance for each Widget type */
	public abstract Widget getWidget(JcrTaskArchive taskArchive);

}
