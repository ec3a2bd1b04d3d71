/*
 * tn5250: drives IBM i (AS400) terminal sessions. Summoned by //@provengo summon tn5250.
 * Its events are torrotro.libraries.tn5250.events objects, actuated by Tn5250Actuator through the tn5250 terminal
 * bridge at tn5250.server. A session's methods request the events:
 *
 *   const t = new TN5250Session("main");
 *   t.respond([{location: "text/1", op: "Contains", operand: "Sign On", sendKeys: "QUSER[tab]secret[enter]", isRequired: true}]);
 *   t.assertScreenText("MAIN MENU", ["Contains"]);       // TextAssertionEvent.Modifiers names
 *   t.assertFieldText(1, "QUSER", ["Trim"]);
 *
 * A respond case sends its keys when the text at its location (blank or "screen", "fields/<n>",
 * "text/<rows>[/<cols>]", rows and columns a number or "from,to", from 1) meets op (Contains, NotContains,
 * Equals, NotEquals) with operand; a required case whose condition does not hold fails the test.
 */
const TN5250Events = Packages.torrotro.libraries.tn5250.events;

/** Modifier names as an array of TextAssertionEvent.Modifiers. */
function tn5250Modifiers(modifiers) {
    const mods = [].concat(modifiers || []);
    const array = java.lang.reflect.Array.newInstance(TN5250Events.TextAssertionEvent.Modifiers, mods.length);
    mods.forEach(function (m, i) { array[i] = TN5250Events.TextAssertionEvent.Modifiers.valueOf(m); });
    return array;
}

function TN5250Session(name) {
    this.name = name;
}

TN5250Session.prototype = {
    /** The RespondEvent of the given cases ({location, op, operand, sendKeys, isRequired}), in order. */
    respondEvent: function (cases) {
        const evt = new TN5250Events.RespondEvent(this.name);
        [].concat(cases).forEach(function (c) {
            evt.addCase(new TN5250Events.RespondEvent.RespondCase(String(c.location || ""),
                TN5250Events.RespondEvent.LogicOperator.valueOf(c.op || "Contains"), String(c.operand || ""),
                c.sendKeys === undefined ? null : String(c.sendKeys), !!c.isRequired));
        });
        return evt;
    },
    respond: function (cases) { return request(this.respondEvent(cases)); },
    assertScreenText: function (text, modifiers) {
        return request(new TN5250Events.ScreenTextAssertionEvent(this.name, String(text), tn5250Modifiers(modifiers)));
    },
    assertFieldText: function (field, text, modifiers) {
        return request(new TN5250Events.FieldTextAssertionEvent(this.name, field, String(text), tn5250Modifiers(modifiers)));
    }
};
