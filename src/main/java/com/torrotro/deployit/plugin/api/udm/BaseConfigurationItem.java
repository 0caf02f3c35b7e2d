/*
 * Holds the id and validation messages that every item shares, and derives the name from the id
 * and the type from the runtime class.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.List;

/** The base of every configuration item class; its own fields are no properties. */
public abstract class BaseConfigurationItem implements ConfigurationItem {

    private String id;
    private List<ValidationMessage> validationMessages = new ArrayList<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        // The name is the part after the last slash, so "Environments/dev/app" gives "app"; an id
        // without a slash is its own name, and a null id gives a null name.
        return id == null ? null : id.substring(id.lastIndexOf('/') + 1);
    }

    @Override
    public Type getType() {
        return Type.valueOf(getClass());
    }

    @Override
    public List<ValidationMessage> get$validationMessages() {
        return validationMessages;
    }

    @Override
    public String toString() {
        return id;
    }
}
