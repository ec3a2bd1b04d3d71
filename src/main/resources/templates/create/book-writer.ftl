/**
 * Describes an event of a run in the test book of "provengo gen-book".
 * TEST_SCENARIO is the scenario being written: setTitle(title), addTag(tag), addElement(element).
 * @param e the event.
 */
function TEST_BOOK(e) {
    TEST_SCENARIO.addElement(new Packages.torrotro.testbooks.StepElement("Step", String(e.name)));
}
