/*
 * Holds a report as an ordered list of lines. Each line is an insertion-ordered map from column
 * name to string. XStream writes the report as a report element with one line element per line,
 * and each entry as a value element that has a key attribute and the value as its text. Column
 * order therefore follows the order of the addValue calls.
 */
package com.torrotro.deployit.core.api.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamConverter;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.converters.extended.NamedMapConverter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@XStreamAlias("report")
public class Report {

    @XStreamImplicit(itemFieldName = "line")
    private final List<ReportLine> lines = new ArrayList<>();

    public ReportLine addLine() {
        ReportLine line = new ReportLine();
        lines.add(line);
        return line;
    }

    public List<ReportLine> getLines() {
        return lines;
    }

    @XStreamConverter(value = NamedMapConverter.class, strings = {"value", "key", ""}, types = {String.class, String.class}, booleans = {true, false})
    public static class ReportLine extends LinkedHashMap<String, String> {

        public void addValue(String key, Object value) {
            // null is stored as an empty string and any other value as its toString(), so numbers
            // and enums are kept as text.
            put(key, value == null ? "" : value.toString());
        }
    }
}
