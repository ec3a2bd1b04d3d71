/*
 * bp-base: the base helpers, loaded before every model.
 * Built on BPjs's own API (bp.registerBThread, bp.sync, bp.Event).
 * Events of these helpers carry data with lib: "bp-base" and a type ("maybe", "selection", "inParallel-end").
 * Any event may carry a numeric eventPriority in its data: among the selectable events, the highest wins.
 */

function Event(name, data) {
    return (data === undefined) ? bp.Event(name) : bp.Event(name, data);
}

function EventSet(name, predicate) {
    return bp.EventSet(name, predicate);
}

/** An event set holding every event with the given name, whatever its data. */
function Any(name) {
    return new Packages.torrotro.bprogram.eventsets.AnyNamed(name);
}

function bthread(name, data, body) {
    if (body === undefined) {
        bp.registerBThread(name, data);
    } else {
        bp.registerBThread(name, data, body);
    }
}

function sync(statement, data) {
    return (data === undefined) ? bp.sync(statement) : bp.sync(statement, data);
}

function request(events, data) {
    return sync({request: events}, data);
}

function waitFor(events, data) {
    return sync({waitFor: events}, data);
}

/** Blocks the events for good. */
function block(events) {
    sync({block: events});
}

/** A yes/no choice of the model: true or false, each as its own event. */
function maybe(name) {
    const label = name || "maybe";
    const answer = sync({request: [
        bp.Event(label + "?", {lib: "bp-base", type: "maybe", name: label, value: true}),
        bp.Event(label + "?-no", {lib: "bp-base", type: "maybe", name: label, value: false})
    ]});
    return answer.data.value;
}

/** Chooses one of the options (given as arguments or as an array), each as its own event. */
function choose() {
    const options = (arguments.length === 1 && Array.isArray(arguments[0])) ? arguments[0] : Array.prototype.slice.call(arguments);
    return select("choose").from(options);
}

/** select(name).from(options): chooses one of the options, each as its own event. */
function select(name) {
    return {
        from: function () {
            const options = (arguments.length === 1 && Array.isArray(arguments[0])) ? arguments[0] : Array.prototype.slice.call(arguments);
            const events = options.map(function (o) {
                return bp.Event(name + ": " + o, {lib: "bp-base", type: "selection", name: name, value: o});
            });
            return sync({request: events}).data.value;
        }
    };
}

/** Runs the functions in parallel b-threads and returns when all are done. */
function inParallel() {
    const bodies = Array.prototype.slice.call(arguments);
    const id = bp.thread.name + "/inParallel";
    bodies.forEach(function (body, idx) {
        bthread(id + "-" + idx, function () {
            body();
            request(bp.Event(id + "-" + idx + " done"));
        });
    });
    const done = bp.EventSet(id + " done", function (e) {
        return e.name.startsWith(id + "-") && e.name.endsWith(" done");
    });
    for (let i = 0; i < bodies.length; i++) {
        waitFor(done);
    }
    request(bp.Event("inParallel done", {lib: "bp-base", type: "inParallel-end", name: id}));
}
