package com.torrotro.deployit.engine.api.execution;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Full step view, which adds the start date and metadata to the light view.
 */
public interface StepState extends StepStateLight {

    DateTime getStartDate();

    Map<String, String> getMetadata();
}
