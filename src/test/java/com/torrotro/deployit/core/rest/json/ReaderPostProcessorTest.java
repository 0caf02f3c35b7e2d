/*
 * Checks that the reader post-processor resolves the references of a converter registered inside
 * its apply callback. The deployed read there points at a container by id, and that id is replaced
 * with the repository's own instance.
 */
package com.torrotro.deployit.core.rest.json;

import com.thoughtworks.xstream.io.xml.XppDriver;
import com.torrotro.deployit.TestServer;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.stub.DeployedFile;
import com.torrotro.xltype.serialization.ConfigurationItemConverter;
import com.torrotro.xltype.serialization.xstream.CiXstreamReader;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

class ReaderPostProcessorTest {

    @Test
    void resolvesTheReferencesOfTheRegisteredConverters() {
        try {
            DeployedFile deployed = TestServer.context().getBean(ReaderPostProcessor.class).apply(context -> {
                // The converter uses an identity function for text values, so only reference
                // resolution is under test.
                ConfigurationItemConverter converter = new ConfigurationItemConverter(DeployedFile.class, text -> text);
                context.register(converter);
                return (DeployedFile) converter.readCi(new CiXstreamReader(new XppDriver().createReader(
                        new StringReader("<stub.DeployedFile id=\"x\"><container ref=\"Infrastructure/dev-server\"/></stub.DeployedFile>"))));
            });
            // assertSame requires the very instance the repository returns, not an equal copy.
            assertSame(TestServer.context().getBean(RepositoryService.class).read("Infrastructure/dev-server"), deployed.getContainer());
        } finally {
            // Deletes the work directory left in WorkdirHolder and clears the holder, so later
            // tests on this thread start without one.
            WorkdirHolder.get().delete();
            WorkdirHolder.clear();
        }
    }
}
