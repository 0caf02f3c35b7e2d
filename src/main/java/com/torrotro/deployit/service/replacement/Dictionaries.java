/*
 * Narrows an ordered list of dictionaries by application or container, merges the rest into one
 * dictionary, and fills {{KEY}} placeholders in text. Each filter returns a new instance with
 * order kept and leaves this one as it was, so an application filter and a container filter can be
 * chained in either order with the same result. consolidate then merges what remains, the first
 * value of each key winning.
 */
package com.torrotro.deployit.service.replacement;

import com.torrotro.deployit.plugin.api.udm.Application;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.Container;
import com.torrotro.deployit.plugin.api.udm.Dictionary;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** The dictionaries of an environment, in order: an earlier dictionary's value wins over a later one's. */
public class Dictionaries {

    /**
     * Matches {{, one or more characters that are not braces, then }}; for {{db.host}} group 1 is
     * db.host.
     */
    public static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{([^{}]+)}}");

    private final List<Dictionary> dictionaries;

    private Dictionaries(List<Dictionary> dictionaries) {
        this.dictionaries = dictionaries;
    }

    public static Dictionaries of(List<Dictionary> dictionaries) {
        return new Dictionaries(dictionaries);
    }

    public Dictionaries filterBy(Application application) {
        return filter(Dictionary::getRestrictToApplications, application);
    }

    public Dictionaries filterBy(Container container) {
        return filter(Dictionary::getRestrictToContainers, container);
    }

    /**
     * A dictionary passes when its restriction set is empty or holds an item whose id equals the
     * given item's id; items are compared by id, not by identity.
     */
    private Dictionaries filter(Function<Dictionary, Set<? extends ConfigurationItem>> restriction, ConfigurationItem ci) {
        return new Dictionaries(dictionaries.stream()
                .filter(dictionary -> restriction.apply(dictionary).isEmpty()
                        || restriction.apply(dictionary).stream().anyMatch(allowed -> allowed.getId().equals(ci.getId())))
                .collect(Collectors.toList()));
    }

    public Dictionary consolidate() {
        Map<String, String> entries = new LinkedHashMap<>();
        for (Dictionary dictionary : dictionaries) {
            // putIfAbsent keeps the first value seen, so [A{x=1}, B{x=2, y=3}] gives {x=1, y=3},
            // with keys in order of first appearance.
            dictionary.getEntries().forEach(entries::putIfAbsent);
        }
        Dictionary consolidated = new Dictionary();
        consolidated.setEntries(entries);
        return consolidated;
    }

    /** The text with each {{KEY}} that the entries hold replaced by its value; other placeholders stay. */
    public static String replace(String text, Map<String, String> entries) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer replaced = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement keeps a $ or \ in a value from being read as a group reference; an
            // unknown key puts back the whole match, so {{missing}} stays as written.
            matcher.appendReplacement(replaced, Matcher.quoteReplacement(entries.getOrDefault(matcher.group(1), matcher.group())));
        }
        return matcher.appendTail(replaced).toString();
    }
}
