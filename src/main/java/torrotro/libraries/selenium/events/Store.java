/*
 * Reads the visible text of the first element the selectors match and saves it as a runtime
 * variable. Later selectors, URLs and keys can refer to that variable through the runtime value
 * manager.
 */
package torrotro.libraries.selenium.events;

import java.util.List;
import java.util.Objects;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.runmodes.TestExecutionMode;
import torrotro.runmodes.testexecution.RunTimeValueManager;
import torrotro.util.StringUtils;

public class Store extends SeleniumEvent {
	
	private String key;
	
	private Store() {
		super("");
	}
	
	public Store(final String session, final List<String> selectors, String name) {
		super("Store [session=" + session + " selectors=" + StringUtils.listToString(selectors) + " name=" + name + "]");
		this.session = session;
		// The variable name; it may itself contain runtime values, which are resolved on each
		// execute.
		this.key = name;
		this.selectors = selectors;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public ActuationSummary execute(final RunOptions runOptions) {
		RunTimeValueManager runTimeValueManager = TestExecutionMode.getRunTimeValueManager();
		String key = runTimeValueManager.evaluateRuntimeValues(this.key);
        RemoteWebDriver driver = SessionManager.getDriver(session);
        // Throws the last lookup exception when no selector matches, so execute returns no summary
        // in that case.
        WebElement element = getElement(driver, selectors);
		runTimeValueManager.updateRuntimeVariables(key, element.getText());
		return ActuationSummary.ok();
	}

	@Override
	public int hashCode() {
		int hash = 7;
		// For a null key Objects.hashCode gives 0, so hash is 41 * 7 = 287 before the
		// multiplication.
		hash = 41 * hash + Objects.hashCode(this.key);
        return hash * super.hashCode();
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
		final Store other = (Store) obj;
		if (!Objects.equals(this.key, other.key)) {
			return false;
		}
		if (!super.equals(obj)) {
			return false;
		}
		return true;
	}
	
}
