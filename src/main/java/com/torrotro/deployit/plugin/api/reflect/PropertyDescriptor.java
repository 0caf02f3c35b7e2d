/*
 * Describes one field of a configuration item class and gets or sets its value on an item. The
 * constructor works out the element class and the kind from the field's declared type; the getters
 * read the optional @Property annotation and fall back to fixed values when it is absent. set
 * converts text and copies collections so the value fits the field.
 */
package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** One property of a configuration item type, read from its field and its {@link Property} annotation. */
public class PropertyDescriptor {

    public enum Kind {
        BOOLEAN, INTEGER, STRING, ENUM, CI, SET_OF_STRING, SET_OF_CI, LIST_OF_STRING, LIST_OF_CI, MAP_STRING_STRING
    }

    public enum Size {
        DEFAULT, SMALL, MEDIUM, LARGE
    }

    private final Type owner;
    private final Field field;
    private final Property property;
    private final Kind kind;
    /**
     * The element class for a parameterized collection field; otherwise the field's own class.
     */
    private final Class<?> itemClass;

    PropertyDescriptor(Type owner, Field field) {
        this.owner = owner;
        this.field = field;
        this.property = field.getAnnotation(Property.class);
        // Opens private fields so get and set can reach them.
        field.setAccessible(true);
        Class<?> c = field.getType();
        // For List<Host> this takes Host. A map field is not a Collection, so it keeps the map
        // class itself, and a raw collection keeps its own class.
        this.itemClass = field.getGenericType() instanceof ParameterizedType && Collection.class.isAssignableFrom(c)
                ? (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] : c;
        boolean ofCis = ConfigurationItem.class.isAssignableFrom(itemClass);
        // The checks run in this order. Any class they don't name becomes CI if it is a
        // configuration item, and STRING otherwise. For example, Set<String> gives SET_OF_STRING
        // and List<Host>, with Host a configuration item, gives LIST_OF_CI.
        if (c == boolean.class || c == Boolean.class) {
            kind = Kind.BOOLEAN;
        } else if (c == int.class || c == Integer.class) {
            kind = Kind.INTEGER;
        } else if (c.isEnum()) {
            kind = Kind.ENUM;
        } else if (Set.class.isAssignableFrom(c)) {
            kind = ofCis ? Kind.SET_OF_CI : Kind.SET_OF_STRING;
        } else if (List.class.isAssignableFrom(c)) {
            kind = ofCis ? Kind.LIST_OF_CI : Kind.LIST_OF_STRING;
        } else if (Map.class.isAssignableFrom(c)) {
            kind = Kind.MAP_STRING_STRING;
        } else {
            kind = ofCis ? Kind.CI : Kind.STRING;
        }
    }

    public String getName() {
        return field.getName();
    }

    public String getFqn() {
        // Joins the owner type's string form and the field name with a dot.
        return owner + "." + getName();
    }

    public String getLabel() {
        return property == null || property.label().isEmpty() ? getName() : property.label();
    }

    public Kind getKind() {
        return kind;
    }

    public String getDescription() {
        return property == null || property.description().isEmpty() ? getLabel() : property.description();
    }

    public String getCategory() {
        return property == null ? "Common" : property.category();
    }

    public boolean isAsContainment() {
        return false;
    }

    public boolean isInspectionProperty() {
        return false;
    }

    public boolean isRequired() {
        return property != null && property.required();
    }

    public boolean isRequiredForInspection() {
        return false;
    }

    public boolean isPassword() {
        return property != null && property.password();
    }

    public boolean isTransient() {
        return false;
    }

    public boolean isHidden() {
        return property != null && property.hidden();
    }

    public Size getSize() {
        return property == null ? Size.DEFAULT : property.size();
    }

    /** The type the CI, set or list of CIs refers to; null for other kinds. */
    public Type getReferencedType() {
        // Only CI, SET_OF_CI and LIST_OF_CI have a configuration item as element class; a map
        // field's element class is the map class itself, so it gives null.
        return ConfigurationItem.class.isAssignableFrom(itemClass) ? Type.valueOf(itemClass) : null;
    }

    public String getDefaultValue() {
        // An empty defaultValue in the annotation means no default, so the result is null.
        return property == null || property.defaultValue().isEmpty() ? null : property.defaultValue();
    }

    public List<String> getEnumValues() {
        List<String> values = new ArrayList<>();
        // Other kinds give an empty list; the enum names come in declaration order.
        if (kind == Kind.ENUM) {
            for (Object constant : field.getType().getEnumConstants()) {
                values.add(((Enum<?>) constant).name());
            }
        }
        return values;
    }

    public Object get(ConfigurationItem ci) {
        try {
            return field.get(ci);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the value, converting text to the property's kind and copying collections into the field's own kind. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void set(ConfigurationItem ci, Object value) {
        // Only BOOLEAN, INTEGER and ENUM convert text. For any other kind a String is stored as it
        // is.
        if (value instanceof String) {
            switch (kind) {
                case BOOLEAN:
                    // Any text other than true, in any case, gives false.
                    value = Boolean.valueOf((String) value);
                    break;
                case INTEGER:
                    // Text that is not an integer throws NumberFormatException.
                    value = Integer.valueOf((String) value);
                    break;
                case ENUM:
                    // The text must match a constant name exactly, or IllegalArgumentException is
                    // thrown.
                    value = Enum.valueOf((Class<Enum>) field.getType(), (String) value);
                    break;
                default:
            }
        } else if (value instanceof Collection) {
            // Copies into a LinkedHashSet when the field type is a Set, and into an ArrayList
            // otherwise. Order is kept and a set drops duplicates, so [a, b, a] gives {a, b};
            // later changes to the caller's collection do not reach the item.
            value = Set.class.isAssignableFrom(field.getType()) ? new LinkedHashSet<>((Collection<?>) value) : new ArrayList<>((Collection<?>) value);
        } else if (value instanceof Map) {
            // Copies the map and keeps its entry order.
            value = new LinkedHashMap<>((Map<?, ?>) value);
        }
        try {
            // A null value reaches this call unchanged; on a primitive field, Field.set rejects it
            // with IllegalArgumentException.
            field.set(ci, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
