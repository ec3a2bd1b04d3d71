package torrotro.libraries.selenium.events;

import java.util.List;

import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.interactions.WheelInput;
import org.openqa.selenium.remote.RemoteWebDriver;

import torrotro.configs.RunOptions;
import torrotro.libraries.selenium.SessionManager;
import torrotro.reports.ActuationSummary;
import torrotro.util.StringUtils;

/**
 * This class is for scrolling a window or an element in a window. Type of scroll can be specified
 * as {@link Type#BOTTOM BOTTOM}, {@link Type#TOP TOP}, {@link Type#TO_ELEMENT TO_ELEMENT},
 * {@link Type#BY_AMOUNT BY_AMOUNT} or {@link Type#FROM_ORIGIN FROM_ORIGIN}.
 *
 * <p> When you scroll the window to the bottom or the top, you don't need to specify any selectors
 * (but you can). Those types use Javascript in the background.</p>
 *
 * <p> A selector "viewport" makes {@link Type#FROM_ORIGIN FROM_ORIGIN} scroll from the viewport
 * instead of an element.</p>
 */
public class Scroll extends SeleniumEvent {

	public enum Type {
		TOP, BOTTOM, TO_ELEMENT, BY_AMOUNT, FROM_ORIGIN
	}

	private static final long serialVersionUID = -1443433658630305432L;
	private final Type type;
	private final int deltaX;
	private final int deltaY;
	private final int offsetX;
	private final int offsetY;

	private Scroll() {
		super("");
		this.type = null;
		this.deltaX = 0;
		this.deltaY = 0;
		this.offsetX = 0;
		this.offsetY = 0;
	}

	public Type getType() {
		return type;
	}

	public int getDeltaX() {
		return deltaX;
	}

	public int getDeltaY() {
		return deltaY;
	}

	public int getOffsetX() {
		return offsetX;
	}

	public int getOffsetY() {
		return offsetY;
	}

	public Scroll(final String session, Type type) {
		this(session, type, List.of());
	}

	public Scroll(final String session, Type type, final List<String> selectors) {
		this(session, type, selectors, 0, 0);
	}

	public Scroll(final String session, Type type, final List<String> selectors, int deltaX, int deltaY) {
		this(session, type, selectors, deltaX, deltaY, 0, 0);
	}

	public Scroll(final String session, Type type, final List<String> selectors,
			int deltaX, int deltaY, int offsetX, int offsetY) {
		super("Scroll [session=" + session + " selectors=" + StringUtils.listToString(selectors)
				+ " type=" + type + " x=" + deltaX + " y=" + deltaY
				+ " offsetX=" + offsetX + " offsetY=" + offsetY + "]");
		this.session = session;
		this.selectors = selectors;
		this.type = type;
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	public ActuationSummary execute(final RunOptions runOptions) {
		final RemoteWebDriver driver = SessionManager.getDriver(session);
		// The element is looked up only when selectors are given and none is "viewport". Otherwise
		// it stays null, which TOP, BOTTOM, BY_AMOUNT and viewport FROM_ORIGIN never use. When
		// selectors are given, the lookup runs even for TOP and BOTTOM.
		final WebElement element = selectors != null && !selectors.isEmpty()
			&& !selectors.stream().anyMatch("viewport"::equals)
			? getElement(driver, selectors)
			: null;

		// A null type, as the private constructor leaves it, makes this switch throw a
		// NullPointerException.
		switch (type) {
		case BOTTOM:
			// Scrolls the whole window, never the selected element.
			driver.executeScript("window.scrollTo(0, document.body.scrollHeight)");
			break;
		case TOP:
			driver.executeScript("window.scrollTo(0, 0)");
			break;
		// Needs a selector other than "viewport", since element is null otherwise.
		case TO_ELEMENT:
			(new Actions(driver)).scrollToElement(element).perform();
			break;
		// Scrolls by deltaX and deltaY pixels from the current position. Selectors and offsets are
		// ignored.
		case BY_AMOUNT:
			(new Actions(driver)).scrollByAmount(deltaX, deltaY).perform();
			break;
		case FROM_ORIGIN:
			// With "viewport" the offsets count from the viewport's top-left corner. offsetX=10
			// and offsetY=20 start the wheel 10 px right of and 20 px below that corner.
			if (selectors.stream().anyMatch("viewport"::equals)) {
				final var viewportOrigin = WheelInput.ScrollOrigin.fromViewport(offsetX, offsetY);
				(new Actions(driver))
					.scrollFromOrigin(viewportOrigin, deltaX, deltaY)
					.perform();
			} else {
				// Here the offsets count from the centre of the element.
				final var elementOrigin = WheelInput.ScrollOrigin.fromElement(element, offsetX, offsetY);
				(new Actions(driver))
					.scrollFromOrigin(elementOrigin, deltaX, deltaY)
					.perform();
			}
			break;
		}
		return ActuationSummary.ok();
	}
}
