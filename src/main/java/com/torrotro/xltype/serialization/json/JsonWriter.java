/*
 * Subclasses the org.json JSONWriter without changes, writing JSON to the given Writer.
 */
package com.torrotro.xltype.serialization.json;

import java.io.Writer;

import org.json.JSONWriter;

public class JsonWriter extends JSONWriter {

    public JsonWriter(Writer writer) {
        super(writer);
    }
}
