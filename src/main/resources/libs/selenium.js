/*
 * selenium: drives web pages through Selenium WebDriver. Summoned by //@provengo summon selenium.
 * Its events are torrotro.libraries.selenium.events objects, actuated by SeleniumActuator on the WebDriver at
 * selenium.server. A session's methods, named after the event classes, request the events:
 *
 *   const s = new SeleniumSession("user");        // browser: chrome, edge, firefox, safari (else selenium.browser)
 *   s.startSession("http://127.0.0.1:8000/");     // a URL or an array of URLs, the first that loads
 *   s.writeText("//input[@id='name']", "Ada");
 *   s.click("css::#greet");
 *   s.assertText("//p[@id='result']", "Hello Ada", ["Trim"]);  // TextAssertion.Modifier names
 *   s.takeScreenshot();
 *   s.closeSession();
 *
 * Selectors are a text or an array of texts, tried in order: "css::..." is a CSS selector, anything else an XPath.
 */
const SeleniumEvents = Packages.torrotro.libraries.selenium.events;

/** A text or an array of texts, as a java.util.List of Strings. */
function seleniumTexts(texts) {
    const list = new java.util.ArrayList();
    [].concat(texts === undefined ? [] : texts).forEach(function (t) { list.add(String(t)); });
    return list;
}

/** A timeout in milliseconds as an Integer, or null (the wait's own default) when not given. */
function seleniumTimeout(milliseconds) {
    return milliseconds === undefined ? null : java.lang.Integer.valueOf(milliseconds);
}

function SeleniumSession(name, browser) {
    this.name = name;
    this.browser = browser;
}

SeleniumSession.prototype = {
    startSession: function (urls) { return request(new SeleniumEvents.StartSession(this.name, this.browser, seleniumTexts(urls))); },
    closeSession: function () { return request(new SeleniumEvents.CloseSession(this.name)); },
    quitSession: function () { return request(new SeleniumEvents.QuitSession(this.name)); },
    click: function (selectors) { return request(new SeleniumEvents.Click(this.name, seleniumTexts(selectors))); },
    doubleClick: function (selectors) { return request(new SeleniumEvents.DoubleClick(this.name, seleniumTexts(selectors))); },
    contextClick: function (selectors) { return request(new SeleniumEvents.ContextClick(this.name, seleniumTexts(selectors))); },
    moveToElement: function (selectors) { return request(new SeleniumEvents.MoveToElement(this.name, seleniumTexts(selectors))); },
    clear: function (selectors) { return request(new SeleniumEvents.Clear(this.name, seleniumTexts(selectors))); },
    writeText: function (selectors, text) { return request(new SeleniumEvents.WriteText(this.name, seleniumTexts(selectors), String(text))); },
    selectByValue: function (selectors, value) { return request(new SeleniumEvents.SelectByValue(this.name, seleniumTexts(selectors), String(value))); },
    selectByVisibleText: function (selectors, text) { return request(new SeleniumEvents.SelectByVisibleText(this.name, seleniumTexts(selectors), String(text))); },
    pressShiftTabKey: function (selectors) { return request(new SeleniumEvents.PressShiftTabKey(this.name, seleniumTexts(selectors))); },
    fileUpload: function (selectors, files) {
        return request(new SeleniumEvents.FileUpload(this.name, seleniumTexts(selectors), seleniumTexts(files).toArray(java.lang.reflect.Array.newInstance(java.lang.String, 0))));
    },
    assertText: function (selectors, expected, modifiers) {
        const mods = [].concat(modifiers || []).map(function (m) { return Packages.torrotro.assertions.TextAssertion.Modifier.valueOf(m); });
        const array = java.lang.reflect.Array.newInstance(Packages.torrotro.assertions.TextAssertion.Modifier, mods.length);
        mods.forEach(function (m, i) { array[i] = m; });
        return request(new SeleniumEvents.AssertText(this.name, seleniumTexts(selectors), String(expected), array));
    },
    assertNotEditable: function (selectors) { return request(new SeleniumEvents.AssertNotEditable(this.name, seleniumTexts(selectors))); },
    checkNonExistance: function (selectors, timeout) { return request(new SeleniumEvents.CheckNonExistance(this.name, seleniumTexts(selectors), seleniumTimeout(timeout))); },
    waitForClickability: function (selectors, timeout) { return request(new SeleniumEvents.WaitForClickability(this.name, seleniumTexts(selectors), seleniumTimeout(timeout))); },
    waitForInvisibility: function (selectors, timeout) { return request(new SeleniumEvents.WaitForInvisibility(this.name, seleniumTexts(selectors), seleniumTimeout(timeout))); },
    /** Stores the element's text as the runtime value of the given name ("@{name}" in later texts). */
    store: function (selectors, name) { return request(new SeleniumEvents.Store(this.name, seleniumTexts(selectors), String(name))); },
    putPropertyInDom: function (selectors, property) { return request(new SeleniumEvents.PutPropertyInDom(this.name, seleniumTexts(selectors), String(property))); },
    sleep: function (milliseconds) { return request(new SeleniumEvents.Sleep(this.name, milliseconds)); },
    takeScreenshot: function () { return request(new SeleniumEvents.TakeScreenshot(this.name)); },
    switchTab: function (tabIndex) { return request(new SeleniumEvents.SwitchTab(this.name, tabIndex)); },
    switchFrame: function (selectors) { return request(new SeleniumEvents.SwitchFrame(this.name, seleniumTexts(selectors))); },
    back: function () { return request(new SeleniumEvents.Back(this.name)); },
    forward: function () { return request(new SeleniumEvents.Forward(this.name)); },
    refresh: function () { return request(new SeleniumEvents.Refresh(this.name)); },
    /** type: TOP, BOTTOM, TO_ELEMENT, BY_AMOUNT or FROM_ORIGIN (selector "viewport" scrolls from the viewport). */
    scroll: function (type, selectors, deltaX, deltaY, offsetX, offsetY) {
        return request(new SeleniumEvents.Scroll(this.name, SeleniumEvents.Scroll.Type.valueOf(type), seleniumTexts(selectors),
            deltaX || 0, deltaY || 0, offsetX || 0, offsetY || 0));
    },
    scrollToBottom: function (selectors) { return request(new SeleniumEvents.ScrollToBottom(this.name, seleniumTexts(selectors))); },
    /** action: ACCEPT or DISMISS; promptText is typed into a prompt first. */
    handleAlert: function (action, timeoutMillis, promptText) {
        return request(new SeleniumEvents.HandleAlert(this.name, SeleniumEvents.HandleAlert.AlertAction.valueOf(action),
            timeoutMillis || 0, promptText === undefined ? null : String(promptText)));
    },
    /** Patches a RAP (Eclipse Remote Application Platform) page, then waits while its requests are pending. */
    patchForRap: function () { return request(new SeleniumEvents.PatchForRap(this.name)); }
};
