/*
 * runtimeValues: values stored and checked while a test runs. Summoned by //@provengo summon runtimevalues.
 * Its events carry lib: "RTV" and a type (RuntimeValueActuator):
 *   "store" (name, value), "run" (runFunction), "assertThat" (v1, v2, predicate, errorMessage).
 * Texts may hold runtime expressions, "@{name}", evaluated when the event is actuated.
 */
const rtv = {
    /** Stores a value under a name. */
    store: function (name, value) {
        return request(bp.Event("RTV.store(" + name + ")", {lib: "RTV", type: "store", name: name, value: value}));
    },
    /** Runs the function when the event is actuated; it gets a RuntimeTool (set(key, value), get(key)). */
    run: function (runFunction) {
        return request(bp.Event("RTV.run", {lib: "RTV", type: "run", runFunction: runFunction}));
    },
    /** Passes when predicate(v1, v2) returns true, fails with errorMessage when it returns false. */
    assertThat: function (v1, v2, predicate, errorMessage) {
        return request(bp.Event("RTV.assertThat(" + v1 + ", " + v2 + ")", {lib: "RTV", type: "assertThat",
            v1: v1, v2: v2, predicate: predicate, errorMessage: errorMessage || ("Assertion failed: " + v1 + ", " + v2)}));
    }
};
