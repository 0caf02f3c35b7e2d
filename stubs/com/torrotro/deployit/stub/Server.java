/* Stand-in plugin: a plain container type in place of the real plugins' hosts and servers. */
package com.torrotro.deployit.stub;

import com.torrotro.deployit.plugin.api.reflect.ControlTask;
import com.torrotro.deployit.plugin.api.reflect.Property;
import com.torrotro.deployit.plugin.api.udm.BaseConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;

public class Server extends BaseConfigurationItem implements Container {

    @Property(required = true)
    private String address;

    private String username;

    @Property(password = true)
    private String password;

    /** Would restart the server on the target machine; the stand-in commands no machine. */
    @ControlTask(label = "Restart", description = "Restarts the server")
    public String restart() {
        return "restart " + address;
    }
}
