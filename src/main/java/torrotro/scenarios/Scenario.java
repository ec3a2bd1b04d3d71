package torrotro.scenarios;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Scenario {
    private String title;
    private final Map<List<String>,List<String>> tagIndex = new HashMap<>();
    private final List<BEvent> events;
    public Scenario(List<BEvent> someEvents) {
        // The list is kept as given, so later changes to it change equality and hash.
        events = someEvents;
    }
    public String getTitle() {
        return title != null ? title :"";
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public Map<List<String>,List<String>> getTagIndex() {
        return tagIndex;
    }
    public void addTag(String key,String value) {
        // "a/b" becomes ["a","b"]; trailing empty parts are dropped.
        String[] keySplit = key.split("/");
        String[] valueSplit = value.split("/");
        addTags(keySplit,valueSplit);
    }
    public void addTag(String value) {
        String[] valueSplit = value.split("/");
        addTags(valueSplit,new String[0]); // a tag alone is a key of its own, with no value
    }
    private void addTags(String[] keySplit,String[] valueSplit) {
        List<String> keyList = new ArrayList<>(Arrays.asList(keySplit));
        List<String> valueList = new ArrayList<>(Arrays.asList(valueSplit));
        // Keys compare by content, so a repeated key replaces its earlier value; a key list
        // changed after insertion can no longer be found.
        tagIndex.put(keyList,valueList);
    }
    public List<BEvent> getEvents() {
        return events;
    }
    public int getLength() {
        return events.size();
    }
    /**
     * Checks for equality between two scenarios
     * @param other The other scenario to be evaluated
     * @return true if the scenarios are the same length and contain the same events in the same order
     */
    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        if(!(other instanceof Scenario)) {
            return false;
        }
        if(((Scenario) other).getEvents().size() != this.getEvents().size()) {
            return false;
        }
        return this.getEvents().equals(((Scenario) other).getEvents());
    }

    @Override
    public int hashCode() {
        // Summing element hashes ignores order, so reordered events collide, but equal lists
        // always give equal sums, matching equals.
        return getEvents().stream().map(Object::hashCode).reduce(0,Integer::sum);
    }

    @Override
    public String toString() {
        return String.format("[Scenario title:%s length:%d]", getTitle(), getLength());
    }
}
