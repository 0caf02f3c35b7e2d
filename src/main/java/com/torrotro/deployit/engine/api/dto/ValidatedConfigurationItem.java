package com.torrotro.deployit.engine.api.dto;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

/** An item with its own validation messages; XML writes it as the item it wraps and reads it back unwrapped. */
public class ValidatedConfigurationItem extends BaseConfigurationItem {

    private final ConfigurationItem wrapped;

    public ValidatedConfigurationItem(ConfigurationItem wrapped) {
        this.wrapped = wrapped;
        setId(wrapped.getId());
    }

    public ConfigurationItem getWrapped() {
        return wrapped;
    }

    @Override
    public Type getType() {
        return wrapped.getType();
    }
}
