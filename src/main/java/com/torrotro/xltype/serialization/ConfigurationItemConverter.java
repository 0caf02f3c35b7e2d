/*
 * Builds configuration items from XML through a CiXstreamReader in two phases. readCi creates each
 * item and sets plain properties at once, while properties that point at other items are recorded
 * as references; once items are read, resolveReferences reads each id from a repository and sets
 * the items on their owner. The references list grows across every readCi call on one converter,
 * so resolveReferences covers all items read so far, and calling it twice sets them again.
 */
package com.torrotro.xltype.serialization;

import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.services.Repository;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.xstream.CiXstreamReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/** Reads items from their XML elements, keeping references as {@link CiReference}s until they are resolved. */
public class ConfigurationItemConverter {

    private final Class<?> requiredType;
    private final UnaryOperator<String> passwords;
    private final List<CiReference> references = new ArrayList<>();

    /** The type is the element's type attribute, else requiredType; passwords turns a password's text into it. */
    public ConfigurationItemConverter(Class<?> requiredType, UnaryOperator<String> passwords) {
        this.requiredType = requiredType;
        this.passwords = passwords;
    }

    public ConfigurationItem readCi(CiXstreamReader reader) {
        String type = reader.getAttribute("type");
        Descriptor descriptor = type != null ? Type.valueOf(type).getDescriptor() : Descriptor.of(requiredType);
        // Reading stops with an error when there is no descriptor or the descriptor is virtual.
        checkArgument(descriptor != null && !descriptor.isVirtual(), "Element %s names no type that can be made (%s)", reader.getNodeName(), type);
        ConfigurationItem ci = descriptor.newInstance(reader.getAttribute("id"));
        reader.forEachChild(() -> {
            // A validation-messages child holds saved messages, which are added to the item
            // instead of being read as a property.
            if ("validation-messages".equals(reader.getNodeName())) {
                reader.forEachChild(() -> ci.get$validationMessages().add(
                        new ValidationMessage(reader.getAttribute("ci"), reader.getAttribute("property"), reader.getValue())));
            } else {
                readProperty(ci, descriptor, reader);
            }
        });
        return ci;
    }

    private void readProperty(ConfigurationItem ci, Descriptor descriptor, CiXstreamReader reader) {
        PropertyDescriptor property = descriptor.getPropertyDescriptor(reader.getNodeName());
        // A child element that names no property of the type stops reading instead of being
        // skipped.
        checkArgument(property != null, "Type %s has no property %s", descriptor.getType(), reader.getNodeName());
        List<String> values = new ArrayList<>();
        switch (property.getKind()) {
            case CI:
                // A single reference keeps its ref id for later; when resolved, CiReference.set
                // takes only the first item.
                values.add(reader.getAttribute("ref"));
                references.add(new CiReference(ci, property, values));
                break;
            case SET_OF_CI:
            case LIST_OF_CI:
                // Each child's ref attribute adds one id, in document order, and resolution keeps
                // that order.
                reader.forEachChild(() -> values.add(reader.getAttribute("ref")));
                references.add(new CiReference(ci, property, values));
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                // Both string collection kinds are set at once from a List of the children's text.
                reader.forEachChild(() -> values.add(reader.getValue()));
                property.set(ci, values);
                break;
            case MAP_STRING_STRING:
                Map<String, String> map = new LinkedHashMap<>();
                // Each child gives one entry from its key attribute and its text; a repeated key
                // keeps the last value at its first position.
                reader.forEachChild(() -> map.put(reader.getAttribute("key"), reader.getValue()));
                property.set(ci, map);
                break;
            default:
                // Any other kind takes the element's text, which for a password property is first
                // passed through the passwords function.
                property.set(ci, property.isPassword() ? passwords.apply(reader.getValue()) : reader.getValue());
        }
    }

    public List<CiReference> getReferences() {
        return references;
    }

    public void resolveReferences(Repository repository) {
        for (CiReference reference : references) {
            // Ids are read in order through repository.read, and the whole list goes to the
            // reference, which sets it or, for a single CI, its first item.
            reference.set(reference.getIds().stream().map(repository::read).collect(Collectors.toList()));
        }
    }
}
