/* Stand-in plugin: a plain deployable type in place of the real plugins' artifacts. */
package com.torrotro.deployit.stub;

import com.torrotro.deployit.plugin.api.reflect.Property;
import com.torrotro.deployit.plugin.api.udm.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Deployable;

public class File extends BaseConfigurationItem implements Deployable {

    @Property(description = "Where the file goes; may hold {{KEY}} placeholders")
    private String targetPath;

    @Property(size = com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor.Size.LARGE, description = "The text of the file; may hold {{KEY}} placeholders")
    private String content;
}
