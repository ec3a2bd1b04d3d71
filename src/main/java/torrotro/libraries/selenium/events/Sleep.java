/*
 * Pauses the executing thread for a fixed number of milliseconds, then reports success, or reports
 * an error if the pause is interrupted.
 */
package torrotro.libraries.selenium.events;

import java.util.concurrent.TimeUnit;

import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;

public class Sleep extends SeleniumEvent {
	
    private static final long serialVersionUID = 4813372300635223314L;
    
    private int milliseconds;

    private Sleep() {
        super("");
    }

    public int getMilliseconds() {
        return milliseconds;
    }

    public void setMilliseconds(int milliseconds) {
        this.milliseconds = milliseconds;
    }

	public Sleep(final String session, final int milliseconds) {
		super("Sleep [session=" + session + " milliseconds=" + milliseconds + "]");
        // The one-argument parent constructor sets no session, so it is assigned here. With the
        // default takePicture of true, a screenshot of this session can follow the pause.
        this.session = session;
		this.milliseconds = milliseconds;
	}

	@Override
	public ActuationSummary execute(final RunOptions runOptions) {
		try {
			TimeUnit.MILLISECONDS.sleep(milliseconds);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared, so callers further up can still see
			// the interruption.
			Thread.currentThread().interrupt();
            return ActuationSummary.error(e);
		}
		
		return ActuationSummary.ok();
	}

	@Override
	public int hashCode() {
		int hash = 7;
        // For 100 ms: 53 * 7 + 100 = 471, then multiplied by the parent hash.
        hash = 53 * hash + this.milliseconds;
        return hash * super.hashCode();
    }

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final Sleep other = (Sleep) obj;
		if (this.milliseconds != other.milliseconds) {
			return false;
        }
        if (!super.equals(obj)) {
            return false;
        }
        return true;
	}
	
}
