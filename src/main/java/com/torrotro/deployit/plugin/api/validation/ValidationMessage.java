/*
 * An immutable message about one property of one item, identified by the item id and the property
 * name.
 */
package com.torrotro.deployit.plugin.api.validation;

public class ValidationMessage {

    private final String ciId;
    private final String propertyName;
    private final String message;

    public ValidationMessage(String ciId, String propertyName, String message) {
        this.ciId = ciId;
        this.propertyName = propertyName;
        this.message = message;
    }

    public String getCiId() {
        return ciId;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // With ciId "Environments/dev", propertyName "members" and message "is required", this
        // gives "Environments/dev.members: is required".
        return ciId + "." + propertyName + ": " + message;
    }
}
