/*
 * Wraps an ActuationResult in an ExecutionSummary together with optional remarks and a list of
 * LoggerArtifact objects, with static factories that mirror those of ActuationResult. Equality and
 * hashing use only the result and the artifacts, so remarks do not affect them.
 */
package torrotro.reports;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stores basic report about actuation
 */
public class ActuationSummary extends ExecutionSummary {

    String remarks;
    ArrayList<LoggerArtifact> artifacts = new ArrayList<>();

    public ActuationSummary(ActuationResult result) {
        super(result);
    }

    /**
     * Returns the live list, so changes made by the caller show up in this summary and in equals.
     */
    public List<LoggerArtifact> getArtifacts() {
        return artifacts;
    }

    public void add(LoggerArtifact newArtifacts) {
        // Null artifacts are dropped rather than stored.
        if(newArtifacts !=null) {
            this.artifacts.add(newArtifacts);
        }
    }

    public boolean isOk() {
        // The result must be non-null, since the call is delegated to it directly.
        return getResult().isOk();
    }

    public boolean notOk() {
        return !isOk();
    }

    public String getRemarks() {
        return remarks;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public static ActuationSummary ok() {
        return new ActuationSummary(ActuationResult.OK);
    }

    public static ActuationSummary success() {
        return new ActuationSummary(ActuationResult.SUCCESS);
    }

    public static ActuationSummary fail(String message) {
        return new ActuationSummary(ActuationResult.fail(message));
    }

    public static ActuationSummary fail(Object expected,Object actual) {
        return new ActuationSummary(ActuationResult.fail(expected,actual));
    }

    public static ActuationSummary error(Exception exception) {
        return new ActuationSummary(ActuationResult.error(exception));
    }

    public static ActuationSummary error(Exception exception, String message) {
        return new ActuationSummary(ActuationResult.error(exception, message));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActuationSummary record = (ActuationSummary) o;
        // The order of artifacts matters, because List.equals compares the lists element by
        // element.
        return  getResult().equals(record.getResult()) && getArtifacts().equals(record.getArtifacts());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getResult(), getArtifacts());
    }





}
