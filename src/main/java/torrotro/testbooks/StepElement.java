package torrotro.testbooks;

/**
 * A single step of a scenario, e.g. type "Action", text "Log in as admin".
 */
public class StepElement extends TestBookScenarioElement {

    private final String type;
    private final String text;

    public StepElement(String type, String text) {
        // A step with no remarks.
        this(type, text, null);
    }

    public StepElement(String type, String text, String remarks) {
        this.type = type;
        this.text = text;
        setRemarks(remarks);
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    @Override
    public void accept(Visitor visitor) {
        visitor.visit(this);
    }
}
