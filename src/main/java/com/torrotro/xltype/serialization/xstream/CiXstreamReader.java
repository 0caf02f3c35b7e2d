package com.torrotro.xltype.serialization.xstream;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;

/** The XML element of a configuration item, as the item converter reads it. */
public class CiXstreamReader {

    private final HierarchicalStreamReader reader;

    public CiXstreamReader(HierarchicalStreamReader reader) {
        this.reader = reader;
    }

    public String getAttribute(String name) {
        return reader.getAttribute(name);
    }

    public String getNodeName() {
        return reader.getNodeName();
    }

    public String getValue() {
        return reader.getValue();
    }

    /** Runs child once on each child element, with this reader moved down to it. */
    public void forEachChild(Runnable child) {
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            child.run();
            reader.moveUp();
        }
    }
}
