/*
 * The contract of a configuration item: a settable id, a name, a type and a list of validation
 * messages.
 */
package com.torrotro.deployit.plugin.api.udm;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;

import java.util.List;

public interface ConfigurationItem {

    String getId();

    void setId(String id);

    String getName();

    Type getType();

    List<ValidationMessage> get$validationMessages();
}
