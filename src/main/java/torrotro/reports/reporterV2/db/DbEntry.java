package torrotro.reports.reporterV2.db;

import org.json.JSONObject;

/**
 * A record stored in the runs database.
 */
public interface DbEntry {

    /** @return the record's id in its table (0 until it is read back from the database). */
    int getId();

    /**
     * The record's fields as JSON; an EventSelectionEntry also nests its actuations when they are
     * set.
     */
    JSONObject toJson();
}
