package com.torrotro.deployit.core.rest.api;

import com.torrotro.deployit.plugin.api.reflect.Type;

import static com.torrotro.deployit.checks.Checks.checkArgument;

public class DeploymentUtils {

    /** The item as the given type; an item of another type is refused. */
    public static <T> T castAndCheck(Object item, Class<T> type) {
        checkArgument(type.isInstance(item), "[%s] is not a %s", item, Type.valueOf(type));
        return type.cast(item);
    }
}
