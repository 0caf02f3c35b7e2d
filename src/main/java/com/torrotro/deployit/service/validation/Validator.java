/*
 * Checks configuration items for required properties that hold no value and reports each as a
 * validation message. validate walks the property descriptors of the item's class; validateCis
 * runs it over a batch, attaching each item's messages to that item before throwing, so a caller
 * that catches the exception can still read the messages on the items.
 */
package com.torrotro.deployit.service.validation;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class Validator {

    public List<ValidationMessage> validate(ConfigurationItem ci) {
        return validate(ci, new ArrayList<>());
    }

    /** The given messages followed by those of the item. */
    public List<ValidationMessage> validate(ConfigurationItem ci, List<ValidationMessage> messages) {
        // The given list is copied, so the caller's list is left unchanged.
        List<ValidationMessage> all = new ArrayList<>(messages);
        for (PropertyDescriptor property : Descriptor.of(ci.getClass()).getPropertyDescriptors()) {
            if (property.isRequired() && isEmpty(property.get(ci))) {
                // One message per missing property, keyed by the item's id and the property's
                // name.
                all.add(new ValidationMessage(ci.getId(), property.getName(), "Value is required"));
            }
        }
        return all;
    }

    /** Adds their messages to the items, and throws when there are any. */
    public void validateCis(List<ConfigurationItem> cis) {
        boolean failed = false;
        for (ConfigurationItem ci : cis) {
            List<ValidationMessage> messages = validate(ci);
            ci.get$validationMessages().addAll(messages);
            // Failure is only recorded here, so every item in the list is validated and given its
            // messages before the exception.
            failed |= !messages.isEmpty();
        }
        if (failed) {
            throw new ValidationsFailedException();
        }
    }

    private static boolean isEmpty(Object value) {
        // Null, the empty string and an empty collection or map count as empty; a string of spaces
        // does not.
        return value == null || "".equals(value) || value instanceof Collection && ((Collection<?>) value).isEmpty()
                || value instanceof Map && ((Map<?, ?>) value).isEmpty();
    }

    public static class ValidationsFailedException extends DeployitException {
        public ValidationsFailedException() {
            super("Validation failed");
        }
    }
}
