/*
 * XStream converter that writes a configuration item as an element with optional type and id
 * attributes, one child per non-empty property, and a block of validation messages. Reading is
 * handed to ConfigurationItemConverter with decrypt as its value hook, so password properties are
 * encrypted on write and decrypted on read. Both directions share one AES key, derived from the
 * server passphrase by PBKDF2 and cached alongside that passphrase, so a changed passphrase gives
 * a new key on the next call. Encrypted text is the prefix followed by Base64 of a 12-byte random
 * IV and the GCM ciphertext with its tag.
 */
package com.torrotro.deployit.core.xml;

import com.google.common.primitives.Bytes;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.torrotro.deployit.ServerConfiguration;
import com.torrotro.deployit.engine.api.dto.ValidatedConfigurationItem;
import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/** Items as elements with a child per property; passwords AES-GCM encrypted with the passphrase of deployit.conf. */
public abstract class PasswordEncryptingXStreamCiConverter implements Converter {

    /**
     * Marks encrypted values. decrypt returns text without it unchanged, so plain stored passwords
     * still load.
     */
    private static final String PREFIX = "{aes}";
    private static final byte[] SALT = "deployit.conf repository.passphrase".getBytes(StandardCharsets.UTF_8);
    /**
     * The IVs come from here. Each encryption takes a fresh random IV, since GCM must never reuse
     * an IV with the same key.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds the passphrase the cached key came from. It and key are read and written only inside
     * the synchronized cipher method.
     */
    private static String keyPassphrase;
    private static SecretKeySpec key;

    @Override
    public boolean canConvert(Class type) {
        return type != null && ConfigurationItem.class.isAssignableFrom(type);
    }

    protected ConfigurationItemConverter createConverter(UnmarshallingContext context) {
        // Reads the type XStream expects at this point, with decrypt applied to values.
        return new ConfigurationItemConverter(context.getRequiredType(), PasswordEncryptingXStreamCiConverter::decrypt);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ConfigurationItem ci = (ConfigurationItem) source;
        // A validated wrapper is unwrapped, so properties come from the wrapped item, while the id
        // and validation messages still come from the wrapper.
        ConfigurationItem item = ci instanceof ValidatedConfigurationItem ? ((ValidatedConfigurationItem) ci).getWrapped() : ci;
        // The type attribute is written only for a wrapper, naming the wrapped item's type.
        if (item != ci) {
            writer.addAttribute("type", item.getType().toString());
        }
        if (ci.getId() != null) {
            writer.addAttribute("id", ci.getId());
        }
        for (PropertyDescriptor property : Descriptor.of(item.getClass()).getPropertyDescriptors()) {
            Object value = property.get(item);
            // Nulls and empty collections or maps get no element at all.
            if (value != null && !(value instanceof Collection && ((Collection<?>) value).isEmpty())
                    && !(value instanceof Map && ((Map<?, ?>) value).isEmpty())) {
                writer.startNode(property.getName());
                writeValue(writer, property, value);
                writer.endNode();
            }
        }
        if (!ci.get$validationMessages().isEmpty()) {
            writer.startNode("validation-messages");
            for (ValidationMessage message : ci.get$validationMessages()) {
                writer.startNode("validation-message");
                writer.addAttribute("ci", String.valueOf(message.getCiId()));
                writer.addAttribute("property", String.valueOf(message.getPropertyName()));
                writer.setValue(String.valueOf(message.getMessage()));
                writer.endNode();
            }
            writer.endNode();
        }
    }

    private static void writeValue(HierarchicalStreamWriter writer, PropertyDescriptor property, Object value) {
        // References are written as ids only, so reading must find the referenced items elsewhere.
        switch (property.getKind()) {
            case CI:
                writer.addAttribute("ref", ((ConfigurationItem) value).getId());
                break;
            case SET_OF_CI:
            case LIST_OF_CI:
                for (Object ci : (Collection<?>) value) {
                    writer.startNode("ci");
                    writer.addAttribute("ref", ((ConfigurationItem) ci).getId());
                    writer.endNode();
                }
                break;
            case SET_OF_STRING:
            case LIST_OF_STRING:
                for (Object text : (Collection<?>) value) {
                    writer.startNode("value");
                    // String.valueOf writes a null entry as the text null.
                    writer.setValue(String.valueOf(text));
                    writer.endNode();
                }
                break;
            case MAP_STRING_STRING:
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    writer.startNode("entry");
                    writer.addAttribute("key", String.valueOf(entry.getKey()));
                    writer.setValue(String.valueOf(entry.getValue()));
                    writer.endNode();
                }
                break;
            default:
                // Every other kind is written as its toString text, and password properties are
                // encrypted first.
                writer.setValue(property.isPassword() ? encrypt(value.toString()) : value.toString());
        }
    }

    static String encrypt(String password) {
        try {
            // 12 bytes is the standard GCM IV size, and decrypt reads back exactly the first 12
            // bytes.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(password.getBytes(StandardCharsets.UTF_8));
            // Java appends the 16-byte GCM tag to the ciphertext. So a 5-byte password gives 12 +
            // 5 + 16 = 33 bytes, which is 44 Base64 characters after the prefix.
            return PREFIX + Base64.getEncoder().encodeToString(Bytes.concat(iv, encrypted));
        } catch (GeneralSecurityException e) {
            // Unchecked, so marshal fails with a runtime exception.
            throw new IllegalStateException("Cannot encrypt a password", e);
        }
    }

    static String decrypt(String text) {
        if (!text.startsWith(PREFIX)) {
            return text;
        }
        try {
            // Bad Base64 raises IllegalArgumentException, which is caught below together with
            // cipher failures.
            byte[] bytes = Base64.getDecoder().decode(text.substring(PREFIX.length()));
            // The first 12 bytes are the IV and the rest is ciphertext plus tag. A wrong
            // passphrase or altered text fails the GCM tag check. Fewer than 12 decoded bytes give
            // a negative length, which doFinal rejects with IllegalArgumentException.
            byte[] password = cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, 12)).doFinal(bytes, 12, bytes.length - 12);
            return new String(password, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // Every decode or cipher failure surfaces as DeployitException, which
            // DeployitExceptionMapper answers with a 400 if it reaches the REST layer.
            throw new DeployitException(e, "Cannot decrypt a password property with the passphrase of deployit.conf");
        }
    }

    /** An AES-GCM cipher; the key is derived again only when the passphrase changes. */
    private static synchronized Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        // Reads the passphrase on every call and compares it with the one the cached key was
        // derived from.
        String passphrase = ServerConfiguration.getInstance().getPassphrase();
        // keyPassphrase is null at first and equals gives false, so the first call always derives
        // the key.
        if (!passphrase.equals(keyPassphrase)) {
            // PBKDF2 with 65536 iterations produces 128 bits, an AES-128 key. A fixed salt makes
            // the same passphrase always yield the same key, so stored values can be read back.
            PBEKeySpec spec = new PBEKeySpec(passphrase.toCharArray(), SALT, 65536, 128);
            key = new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
            keyPassphrase = passphrase;
        }
        // Builds a new Cipher per call, because a cipher is stateful and the caller uses it after
        // the lock is released. Only the key cache is guarded.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag, matching the 16 bytes added to each value.
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }
}
