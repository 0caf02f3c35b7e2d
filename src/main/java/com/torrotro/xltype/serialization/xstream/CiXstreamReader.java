package com.torrotro.xltype.serialization.xstream;

import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.ReaderWrapper;

/** The XML element of a configuration item, as the item converter reads it. */
public class CiXstreamReader extends ReaderWrapper {

    public CiXstreamReader(HierarchicalStreamReader reader) {
        super(reader);
    }

    /** Runs child once on each child element, with this reader moved down to it. */
    public void forEachChild(Runnable child) {
        while (hasMoreChildren()) {
            moveDown();
            child.run();
            moveUp();
        }
    }
}
