/*
 * Round-trips configuration items through the XStream reader and writer bean of the shared server.
 * A list read must resolve references to items in the same document before falling back to the
 * repository, and writing emits references again. A non-item object holding an item shows that
 * passwords leave encrypted and come back decrypted. Validation messages added to an item are
 * written out with the property they concern.
 */
package com.torrotro.deployit.core.rest.xml;

import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.validation.ValidationMessage;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.stub.DeployedFile;
import com.torrotro.deployit.stub.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XStreamReaderWriterTest {

    private final XStreamReaderWriter xml = TestServer.context().getBean(XStreamReaderWriter.class);
    private final RepositoryService repository = TestServer.context().getBean(RepositoryService.class);

    /**
     * A plain object with an item field, so the item is serialized nested inside something that is
     * not itself an item.
     */
    static class Holder {
        ConfigurationItem item;
    }

    private String write(Object object) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        xml.write(object, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private Object read(Class<?> type, String text) {
        return xml.read(type, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void resolvesReferencesFromTheDocumentBeforeTheRepository() {
        // The deployable is defined later in the same list, while the container exists only in the
        // repository.
        List<?> cis = (List<?>) read(List.class, "<list><stub.DeployedFile id=\"x\">"
                + "<deployable ref=\"Applications/PetClinic/1.0/config\"/><container ref=\"Infrastructure/test-server\"/></stub.DeployedFile>"
                + "<configuration-item type=\"stub.File\" id=\"Applications/PetClinic/1.0/config\"/></list>");
        DeployedFile deployed = (DeployedFile) cis.get(0);
        // The reference resolves to the item read from the document, even though that item appears
        // after the one pointing to it.
        assertSame(cis.get(1), deployed.getDeployable());
        assertSame(repository.read("Infrastructure/test-server"), deployed.getContainer());
        // On writing, the container becomes a ref attribute again, not a copy of the server.
        assertTrue(write(deployed).contains("<container ref=\"Infrastructure/test-server\"/>"));
    }

    @Test
    void loadsRepositoryXmlAndRoundTripsItsPasswordEncryptedInADto() {
        Holder holder = new Holder();
        holder.item = repository.read("Infrastructure/dev-server");
        String text = write(holder);
        // The password is written with an {aes} prefix, and the plain value never appears in the
        // output.
        assertTrue(text.contains("<password>{aes}") && !text.contains("dev-secret"), text);

        Server server = (Server) ((Holder) read(Holder.class, text)).item;
        // The password read back through the descriptor is the plain value again.
        assertEquals("dev-secret", Descriptor.of(Server.class).getPropertyDescriptor("password").get(server));
        server.get$validationMessages().add(new ValidationMessage(server.getId(), "address", "Required"));
        // Each validation message is written as a validation-message element, with the property as
        // an attribute and the text as its content.
        assertTrue(write(server).contains("property=\"address\">Required</validation-message>"));
    }
}
