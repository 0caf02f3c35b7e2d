package com.torrotro.deployit.engine.tasker;

/** A registered task. */
public class Task {

    private final String id;
    private final TaskSpecification specification;

    public Task(String id, TaskSpecification specification) {
        this.id = id;
        this.specification = specification;
    }

    public String getId() {
        return id;
    }

    public TaskSpecification getSpecification() {
        return specification;
    }
}
