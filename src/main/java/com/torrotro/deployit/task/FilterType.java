package com.torrotro.deployit.task;

public enum FilterType {
    NONE(null), APPLICATION("application"), ENVIRONMENT("environment_id"), CLOUD_ENVIRONMENT_TEMPLATE("cloudEnvironmentTemplateId");

    private final String metadataKey;

    FilterType(String metadataKey) {
        this.metadataKey = metadataKey;
    }

    public String getMetadataKey() {
        return metadataKey;
    }

    /** An application is archived by its name, the others by id. */
    public String toMetadataValue(String ciId) {
        return this == APPLICATION ? ciId.substring(ciId.lastIndexOf('/') + 1) : ciId;
    }
}
