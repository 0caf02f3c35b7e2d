/*
 * Shows a map of StringValue as a map of String by passing each value through
 * toPublicFacingValue(). The constructor keeps the given map itself, so reads see its later
 * changes. from() copies its input into a new map that keeps the input's iteration order.
 */
package com.torrotro.deployit.core;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class MapStringStringView extends AbstractMap<String, String> {

    private final Map<String, StringValue> wrapped;

    public MapStringStringView(Map<String, StringValue> wrapped) {
        this.wrapped = wrapped;
    }

    public static MapStringStringView from(Map<String, String> values) {
        Map<String, StringValue> wrapped = new LinkedHashMap<>();
        values.forEach((key, value) -> wrapped.put(key, new StringValue(value)));
        return new MapStringStringView(wrapped);
    }

    public Map<String, StringValue> getWrapped() {
        return wrapped;
    }

    @Override
    public Set<Entry<String, String>> entrySet() {
        // Builds a fresh entry set on every call, so each get, size or iteration inherited from
        // AbstractMap makes a full pass. put is unsupported, so changes must go through
        // getWrapped().
        return wrapped.entrySet().stream()
                .map(entry -> new SimpleImmutableEntry<>(entry.getKey(), entry.getValue().toPublicFacingValue()))
                .collect(Collectors.toCollection(java.util.LinkedHashSet::new));
    }
}
