package torrotro.testbooks;

/**
 * A part of a test book scenario: a step or a table. Every element may carry remarks
 * (e.g. the expected result of a step).
 */
public abstract class TestBookScenarioElement {

    /**
     * Lets a creator or template handle steps and tables without checking types.
     */
    public interface Visitor {
        void visit(StepElement aStep);

        void visit(TableElement aTable);
    }

    /**
     * Null when the element has no remarks.
     */
    private String remarks;

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public abstract void accept(Visitor visitor);
}
