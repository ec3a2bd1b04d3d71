/*
 * Reads a scroll kind, target selectors and pixel amounts from script data and performs that
 * scroll in the session's browser. Selectors come from "selectors" when that key exists, otherwise
 * from "origin". A "viewport" entry makes the viewport the origin instead of an element. actuate
 * resolves an element only when there are selectors and none is "viewport". It then dispatches on
 * type to a window.scrollTo script or a Selenium wheel action.
 */
package torrotro.libraries.selenium.actuators;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.WheelInput;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;

public class Scroll extends SeleniumEventActuator {

	private final Type type;
	private final int deltaX, deltaY, offsetX, offsetY;

	public Scroll(NativeObject data) {
		session = getSession(data); // session
		// The target may already be a Type or a name such as "FROM_ORIGIN". If it is missing, the
		// type defaults to TOP.
		this.type = Optional.ofNullable(data.get("target"))
			.map(target -> target instanceof Type ? (Type) target : Type.valueOf(target.toString()))
			.orElse(Type.TOP); // type
		this.selectors = data.containsKey("selectors")
			? getSelectors(data)
			: getOrigin(data); // selectors
		// Script numbers arrive as Double, and a value of another class fails the cast with
		// ClassCastException. Fractions are truncated toward zero, so 12.9 becomes 12 and an
		// absent key gives 0.
		this.deltaX = Optional.ofNullable(data.get("deltaX"))
			.map(n -> (Double) n).map(Double::intValue)
			.orElse(0); // deltaX
		this.deltaY = Optional.ofNullable(data.get("deltaY"))
			.map(n -> (Double) n).map(Double::intValue)
			.orElse(0); // deltaY
		this.offsetX = Optional.ofNullable(data.get("offsetX"))
			.map(n -> (Double) n).map(Double::intValue)
			.orElse(0); // offsetX
		this.offsetY = Optional.ofNullable(data.get("offsetY"))
			.map(n -> (Double) n).map(Double::intValue)
			.orElse(0); // offsetY
	}

	/**
	 * A string origin such as "viewport" becomes ["viewport"]. An array becomes one string per
	 * entry. A missing origin gives an empty list, so no element is looked up.
	 */
	private static List<String> getOrigin(NativeObject data) {
		return Optional.ofNullable(data.get("origin"))
				.map(origin ->
					origin instanceof CharSequence ? List.of(origin.toString()) :
					Arrays.stream(((NativeArray) origin).toArray()).map(String::valueOf).collect(Collectors.toList()))
			.orElse(new LinkedList<>()); // origin
	}

	@Override
	public ActuationSummary actuate(RunOptions runOptions) {
		RemoteWebDriver driver = SessionManager.getDriver(session);
		// The element is looked up even for TOP, BOTTOM and BY_AMOUNT, which never use it. It
		// stays null when there are no selectors.
		WebElement el = !selectors.isEmpty() && selectors.stream().noneMatch("viewport"::equals)
			? getElement(driver, selectors)
			: null;
		switch (type) {
			case TOP ->
				driver.executeScript("window.scrollTo(0, 0)");
			case BOTTOM ->
				driver.executeScript("window.scrollTo(0, document.body.scrollHeight)");
			case BY_AMOUNT -> new Actions(driver).scrollByAmount(deltaX, deltaY).perform();
			case FROM_ORIGIN -> {
				// The viewport is checked first, so offsets are measured from the viewport's
				// corner. Otherwise they are measured from el.
				if (selectors.stream().anyMatch("viewport"::equals)) {
					new Actions(driver).scrollFromOrigin(WheelInput.ScrollOrigin.fromViewport(offsetX, offsetY), deltaX, deltaY)
						.perform();
				} else {
					new Actions(driver).scrollFromOrigin(WheelInput.ScrollOrigin.fromElement(el, offsetX, offsetY), deltaX, deltaY)
						.perform();
				}
			}
			case TO_ELEMENT -> new Actions(driver).scrollToElement(el).perform();
		}
		return ActuationSummary.ok();
	}

	public enum Type {
		TOP, BOTTOM, TO_ELEMENT, BY_AMOUNT, FROM_ORIGIN
	}

}
