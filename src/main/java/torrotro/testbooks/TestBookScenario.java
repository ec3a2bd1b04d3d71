package torrotro.testbooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A scenario of a test book, filled by the model's book generator (as {@code TEST_SCENARIO})
 * while its run is played back. The body holds the steps and tables the generator added;
 * the header holds the tables made from the tags by {@link #generateHeaderTablesFromTags()}.
 * Not a {@link torrotro.scenarios.Scenario}: it holds no events, and its tags are a list.
 */
public class TestBookScenario {

    /** Title of the header table, and of the row of tags that have no "group/" prefix. */
    private static final String TAGS_TABLE_TITLE = "Tags";
    /**
     * Row title for tags with no group prefix. For example, "smoke" is listed in the "General"
     * row.
     */
    private static final String PLAIN_TAGS_ROW_TITLE = "General";

    private String title;
    private String violationMessage;
    private final List<String> tags = new ArrayList<>();
    private final List<TestBookScenarioElement> header = new ArrayList<>();
    private final List<TestBookScenarioElement> body = new ArrayList<>();

    public String getTitle() {
        // An untitled scenario reads as "", never null.
        return title != null ? title : "";
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Records that the run violated an assertion. */
    public void setViolationMessage(String violationMessage) {
        this.violationMessage = violationMessage;
    }

    /**
     * Adds a tag, once. A tag of the form "group/value" is listed under its group in the header table.
     */
    public void addTag(String tag) {
        // Null and blank tags are ignored. Duplicates are checked after trimming, so " smoke " and
        // "smoke" count as one tag.
        if (tag != null && !tag.isBlank() && !tags.contains(tag.trim())) {
            tags.add(tag.trim());
        }
    }

    public List<String> getTags() {
        return Collections.unmodifiableList(tags);
    }

    public void addElement(TestBookScenarioElement element) {
        body.add(element);
    }

    /**
     * (Re)builds the header: one table whose rows are the tag groups, each row holding its group's values.
     */
    public void generateHeaderTablesFromTags() {
        // Cleared first, so calling this again does not stack a second tags table.
        header.clear();
        // No tags means an empty header, not an empty table.
        if (tags.isEmpty()) {
            return;
        }
        // Keeps groups in the order their first tag was added.
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String tag : tags) {
            // Only a slash past the first character makes a group. "/x" stays a plain tag, kept
            // whole.
            int slash = tag.indexOf('/');
            String group = slash > 0 ? tag.substring(0, slash).trim() : PLAIN_TAGS_ROW_TITLE;
            // Only the first slash splits: "env/ prod/eu" goes to group "env" with value
            // "prod/eu".
            String value = slash > 0 ? tag.substring(slash + 1).trim() : tag;
            groups.computeIfAbsent(group, g -> new ArrayList<>()).add(value);
        }
        TableElement table = new TableElement(TAGS_TABLE_TITLE);
        groups.forEach((group, values) -> table.addRow(group, values.toArray(String[]::new)));
        header.add(table);
    }

    public List<TestBookScenarioElement> getHeader() {
        return Collections.unmodifiableList(header);
    }

    public List<TestBookScenarioElement> getBody() {
        return Collections.unmodifiableList(body);
    }

    /**
     * @return lines of text about the scenario as a whole, shown above its description.
     */
    public List<String> getMetadataLines() {
        List<String> lines = new ArrayList<>();
        // The violation is the only metadata line; a run without one gives an empty list.
        if (violationMessage != null) {
            lines.add("Violation: " + violationMessage);
        }
        return lines;
    }
}
