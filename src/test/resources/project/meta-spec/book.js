// The test book generator of the tests' example model: a step per event, and a tag.
function TEST_BOOK(e) {
    TEST_SCENARIO.addTag("example");
    TEST_SCENARIO.addElement(new Packages.torrotro.testbooks.StepElement("Step", e.name));
}
