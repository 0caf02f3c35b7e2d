package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.util.List;

/** A property of an item that refers to other items by id, until they are resolved. */
public class CiReference {

    private final ConfigurationItem owner;
    private final PropertyDescriptor property;
    private final List<String> ids;

    public CiReference(ConfigurationItem owner, PropertyDescriptor property, List<String> ids) {
        this.owner = owner;
        this.property = property;
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }

    /** Sets the items of the ids, in their order, into the owner's property. */
    public void set(List<ConfigurationItem> cis) {
        property.set(owner, property.getKind() == PropertyDescriptor.Kind.CI ? cis.get(0) : cis);
    }
}
