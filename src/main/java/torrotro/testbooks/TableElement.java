package torrotro.testbooks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A titled table in a scenario. Each row has a title and a list of cells.
 */
public class TableElement extends TestBookScenarioElement {

    public static class Row {
        private final String title;
        private final List<String> cells;

        /**
         * Private, so rows are made only through addRow.
         */
        private Row(String title, List<String> cells) {
            this.title = title;
            this.cells = cells;
        }

        public String getTitle() {
            return title;
        }

        public List<String> getCells() {
            return cells;
        }
    }

    private final String title;
    private final List<Row> rows = new ArrayList<>();

    public TableElement(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /** Adds a row; callable from JavaScript as {@code table.addRow("name", "cell1", "cell2")}. */
    public void addRow(String rowTitle, String... cells) {
        // A lone null vararg from JavaScript arrives as a null array, not as an array holding
        // null.
        if (cells == null) { // addRow("name", null) from JavaScript: one empty cell
            cells = new String[] {null};
        }
        List<String> rowCells = new ArrayList<>(cells.length);
        for (String c : cells) {
            // Null cells become "", so readers of a row never meet null.
            rowCells.add(c == null ? "" : c);
        }
        // Each row's cells are fixed once added.
        rows.add(new Row(rowTitle, Collections.unmodifiableList(rowCells)));
    }

    public List<Row> getRowObjects() {
        // A read-only view: it reflects rows added later.
        return Collections.unmodifiableList(rows);
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
