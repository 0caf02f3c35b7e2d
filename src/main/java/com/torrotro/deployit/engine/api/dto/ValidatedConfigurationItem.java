package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.List;

/** An item with the validation messages found for it; XML writes it as the item it wraps and reads it back unwrapped. */
public class ValidatedConfigurationItem implements ConfigurationItem {

    private final ConfigurationItem wrapped;
    private final List<ValidationMessage> validationMessages = new ArrayList<>();

    public ValidatedConfigurationItem(ConfigurationItem wrapped) {
        this.wrapped = wrapped;
    }

    public ConfigurationItem getWrapped() {
        return wrapped;
    }

    @Override
    public String getId() {
        return wrapped.getId();
    }

    @Override
    public void setId(String id) {
        wrapped.setId(id);
    }

    @Override
    public String getName() {
        return wrapped.getName();
    }

    @Override
    public Type getType() {
        return wrapped.getType();
    }

    @Override
    public List<ValidationMessage> get$validationMessages() {
        return validationMessages;
    }
}
