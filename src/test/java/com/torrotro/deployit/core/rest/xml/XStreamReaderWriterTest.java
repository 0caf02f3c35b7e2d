package com.torrotro.deployit.core.rest.xml;

import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployed;
import com.torrotro.deployit.plugin.api.udm.DeployedApplication;
import com.torrotro.deployit.plugin.api.udm.Version;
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
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XStreamReaderWriterTest {

    private final XStreamReaderWriter xml = TestServer.context().getBean(XStreamReaderWriter.class);
    private final RepositoryService repository = TestServer.context().getBean(RepositoryService.class);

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
    void writesAnItemInADtoAndReadsItBackWithItsReferencesAndMessages() {
        DeployedApplication deployed = new DeployedApplication();
        deployed.setId("Environments/Dev/PetClinic");
        deployed.setVersion((Version) repository.read("Applications/PetClinic/1.0"));
        deployed.getDeployeds().add((Deployed) repository.read("Infrastructure/test-server/config"));
        deployed.get$validationMessages().add(new ValidationMessage(deployed.getId(), "environment", "Required"));
        Holder holder = new Holder();
        holder.item = deployed;
        String text = write(holder);
        assertTrue(text.contains("<item class=\"udm.DeployedApplication\" id=\"Environments/Dev/PetClinic\">"), text);
        assertTrue(text.contains("<version ref=\"Applications/PetClinic/1.0\"/>"), text);
        assertTrue(text.contains("<deployeds>\n      <ci ref=\"Infrastructure/test-server/config\"/>"), text);

        DeployedApplication read = (DeployedApplication) ((Holder) read(Holder.class, text)).item;
        assertSame(repository.read("Applications/PetClinic/1.0"), read.getVersion());
        assertSame(repository.read("Infrastructure/test-server/config"), read.getDeployeds().iterator().next());
        assertEquals("Required", read.get$validationMessages().get(0).getMessage());
    }

    @Test
    void resolvesReferencesFromTheDocumentBeforeTheRepository() {
        List<?> cis = (List<?>) read(List.class, "<list>"
                + "<stub.DeployedFile id=\"Infrastructure/test-server/config\"><deployable ref=\"Applications/PetClinic/1.0/config\"/>"
                + "<container ref=\"Infrastructure/test-server\"/></stub.DeployedFile>"
                + "<configuration-item type=\"stub.File\" id=\"Applications/PetClinic/1.0/config\"/></list>");
        DeployedFile deployed = (DeployedFile) cis.get(0);
        assertSame(cis.get(1), deployed.getDeployable());
        assertSame(repository.read("Infrastructure/test-server"), deployed.getContainer());
    }

    @Test
    void encryptsPasswordsOnWriteAndDecryptsThemOnRead() {
        Server server = (Server) repository.read("Infrastructure/dev-server");
        assertEquals("dev-secret", password(server));
        String text = write(server);
        assertTrue(text.contains("<password>{aes}"), text);
        assertFalse(text.contains("dev-secret"), text);
        assertEquals("dev-secret", password((Server) read(Server.class, text)));
    }

    private static Object password(Server server) {
        return Descriptor.of(Server.class).getPropertyDescriptor("password").get(server);
    }
}
