/*
 * A registered task: the id it is stored under, paired with its specification.
 */
package com.torrotro.deployit.engine.tasker;

public record Task(String id, TaskSpecification specification) {
}
