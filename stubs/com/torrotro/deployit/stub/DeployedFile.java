/* Stand-in plugin: a plain deployed type, a stub.File placed on a stub.Server, in place of the real plugins' deployeds. */
package com.torrotro.deployit.stub;

import com.torrotro.deployit.plugin.api.reflect.Property;
import com.torrotro.deployit.plugin.api.udm.Deployed;

public class DeployedFile extends Deployed<File, Server> {

    @Property(required = true)
    private String targetPath;

    private String content;
}
