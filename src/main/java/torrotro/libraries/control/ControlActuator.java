/*
 * Carries out events whose data object has lib set to "Ctrl". The sleep verb pauses the thread for
 * a number of milliseconds, pause waits for Enter unless the run is in batch mode, and marker
 * writes an evaluated value to the log as a mark. setup must run before actuate, because it stores
 * the batch flag that pause reads. Each handled event yields a summary, and events from other
 * libraries yield an empty Optional.
 */
package torrotro.libraries.control;

import il.ac.bgu.cs.bp.bpjs.model.BEvent;
import il.ac.bgu.cs.bp.bpjs.model.BProgram;

import java.util.Optional;
import java.util.Scanner;

import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;

import torrotro.Main;
import torrotro.bprogram.Actuator;
import torrotro.configs.Config;
import torrotro.configs.RunOptions;
import torrotro.reports.ActuationSummary;
import torrotro.runmodes.TestExecutionMode;

public class ControlActuator implements Actuator {
	/**
	 * Read from the run options in setup; when true, pause returns at once so an unattended run
	 * does not wait on standard input.
	 */
	private boolean isBatchMode;

	@Override
	public Optional<ActuationSummary> setup(RunOptions runOptions) {
		this.isBatchMode = runOptions.get(Config.Keys.BATCH_MODE, boolean.class);
		return Actuator.super.setup(runOptions);
	}

	public static boolean isControlEvent(BEvent event) {
		Object eventDataObject = event.getData();
		// Data that is not a script object, including null, counts as not a control event.
		if (eventDataObject instanceof NativeObject) {
			NativeObject data = (NativeObject) event.getData();
			Object lib = data.get("lib");
			return ("Ctrl").equals(lib);
		}
		return false;
	}

	@Override
	public Optional<ActuationSummary> actuate(BProgram bp, BEvent event) {
		if (isControlEvent(event)) {
			NativeObject data = (NativeObject) event.getData();
			Object verb = data.get("verb");
			Object value = data.getOrDefault("value", null);
			ActuationSummary result;

			if ("sleep".equals(verb)) {
				try {
					// Script numbers arrive as Double and the fraction is dropped, so a value of
					// 1500.9 sleeps 1500 ms.
					if (value instanceof Double) {
						Thread.sleep(((Double) value).longValue());
						result = ActuationSummary.ok();
					} else if (value instanceof String) {
						// A string is treated as a run-time expression and must evaluate to a
						// Number; if it evaluates to null, getClass throws and the
						// NullPointerException handler reports a missing value.
						Object runTimeValue = TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValuesObject(value.toString());
						if (runTimeValue instanceof Number) {
							Thread.sleep(((Number) runTimeValue).longValue());
							result = ActuationSummary.ok();
						}
						else {
							result = ActuationSummary.error(new ClassCastException("Sleep duration '" + runTimeValue + "' is not a number."), "Sleep duration must evluate to a number. It evaluated to a " + runTimeValue.getClass().getSimpleName() + " instead.");
						}
					}
					else {
						// A null value also lands here, and getClass throws, so the
						// NullPointerException handler turns it into a "missing" error.
						result = ActuationSummary.error(new ClassCastException("Sleep duration '" + value + "' must be a number or a runtime expression that evaluates to one."), "Sleep duration '" + value + "' must be a number or a runtime expression that evaluates to one. Got a " + value.getClass().getSimpleName() + " instead.");
					}
				} catch (InterruptedException e) {
					result = ActuationSummary.error(e, "Fail on Ctrl.sleep(" + value +")");
				} catch (ClassCastException e) {
					result = ActuationSummary.error(e, "millisecond is illegal type, it should be a numeric value");
				} catch (NullPointerException e) {
					result = ActuationSummary.error(e, "millisecond is missing");
				}
			}
			else if ("pause".equals(verb)) {
				// Outside batch mode this blocks until a whole line is read from standard input.
				if (!this.isBatchMode) {
					Main.log.info("Run paused, Press <enter> to continue.");
					Scanner scanner = new Scanner(System.in);
					scanner.nextLine();
				}
				result = ActuationSummary.ok();
			}
			else if ("marker".equals(verb)){
				// Script objects are evaluated as objects; anything else is passed as its
				// String.valueOf text for evaluation, so null becomes "null".
				String markedValue = getStringMarkedValue(value);
				Main.log.mark(markedValue);
				result = ActuationSummary.ok();
			}
			else {
				// An unrecognised verb is both logged as a warning and returned as an error
				// summary.
				Main.log.warn("Ctrl: Unknown verb '" + verb + "'");
				result = ActuationSummary.error(new RuntimeException("Ctrl: Unknown verb '" + verb + "'"));
			}

			return Optional.of(result);
		}

		return Optional.empty();
	}

	@Override
	public void clean() {
	}

	private String getStringMarkedValue(Object value) {
		return (((value instanceof ScriptableObject)
				?
		TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValues((ScriptableObject) value)
				:
		TestExecutionMode.getRunTimeValueManager().evaluateRuntimeValuesObject(String.valueOf(value)))
		).toString();
	}
}
