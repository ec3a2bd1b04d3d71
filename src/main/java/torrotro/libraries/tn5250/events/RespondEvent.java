/*
 * Describes a "TN5250::respond" event whose data is the session name ("" with the no-argument
 * constructor) and which holds an ordered list of RespondCase entries. Each case pairs a location
 * URL and a LogicOperator test against an operand with the keys to send and a required flag. Cases
 * are added one at a time or replaced as a whole list, and both classes define value equality over
 * their fields.
 */
package torrotro.libraries.tn5250.events;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("serial")
public class RespondEvent extends BEvent{
    
  public static enum LogicOperator {Contains, Equals, NotEquals, NotContains};
  
  /**
   * Mutable and returned directly by getCases, so callers can change the event's cases in place.
   */
  private List<RespondCase> cases = new ArrayList<>();
  
  public RespondEvent(){
    super("TN5250::respond", "");
  }
  
  public RespondEvent(String sessionName) {
	  super("TN5250::respond",sessionName);
  }
  
  public void addCase(RespondCase aCase){
    cases.add(aCase);
  }

  public List<RespondCase> getCases() {
    return cases;
  }

  public void setCases(List<RespondCase> cases) {
    this.cases = cases;
  }

  @Override
  public int hashCode() {
    // Uses only the cases; equals also checks the data, so equal events still hash alike.
    int hash = 3;
    hash = 97 * hash + Objects.hashCode(this.cases);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final RespondEvent other = (RespondEvent) obj;
    // Both constructors fix the event name, so only the session data and the case list are
    // compared.
    return Objects.equals(getData(), other.getData()) && Objects.equals(this.cases, other.cases);
  }
  
  
  
  public static class RespondCase implements Serializable{
    public final String locaionUrl;
    public final String logicOperand;
    public final LogicOperator op;
    public final String sendKeys;
    public final boolean isRequired;
    
    public RespondCase(String locaionUrl, LogicOperator op, String logicOpperand, String keysToSend, boolean isRequired) {
      this.locaionUrl = locaionUrl;
      this.logicOperand = logicOpperand;
      this.op = op;
      this.sendKeys = keysToSend;
      this.isRequired = isRequired;
    }

    private RespondCase() { // for decoding stored runs
      this(null, null, null, null, false);
    }

    public String getLocaionUrl() { return locaionUrl; }
    public String getLogicOperand() { return logicOperand; }
    public LogicOperator getOp() { return op; }
    public String getSendKeys() { return sendKeys; }
    public boolean getIsRequired() { return isRequired; }

    @Override
    public int hashCode() {
      // Hashes only the URL and operator, a subset of the fields equals compares, so equal cases
      // always share a hash.
      int hash = 7;
      hash = 97 * hash + Objects.hashCode(this.locaionUrl);
      hash = 97 * hash + Objects.hashCode(this.op);
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final RespondCase other = (RespondCase) obj;
      if (this.isRequired != other.isRequired) {
        return false;
      }
      if (!Objects.equals(this.locaionUrl, other.locaionUrl)) {
        return false;
      }
      if (!Objects.equals(this.logicOperand, other.logicOperand)) {
        return false;
      }
      if (!Objects.equals(this.sendKeys, other.sendKeys)) {
        return false;
      }
      // Reached only after the other four fields matched, so all five must agree for two cases to
      // be equal.
      if (this.op == other.op) return true;
      else return false;
    }
    
    @Override
    public String toString() {
      // sendKeys is left out of this text.
      return "[RespondCase locaionUrl=" + locaionUrl + ", " + logicOperand + ", op=" + op.name() + ", isRequired=" + isRequired +"]";
    }
  }
    
}
