/*
 * bpmn: runs the processes of spec/bpmn/*.bpmn, as BpmnLibrary and BpmnCompiler generate them:
 *   const g = Bpmn("file name");
 *   g.addStartEvent(id, {xmlName, inclusive, lane});
 *   g.addActivity(id, {incomingEdges, xmlName, inclusive, lane});
 *   g.addParallelGateway / addExclusiveGateway / addInclusiveGateway(id, {incomingEdges, outgoingEdges, xmlName, inclusive, lane});
 *   g.addDoneEvent(id, {incomingEdges, xmlName, lane});
 *   g.doStart();   (for the files named by bpmn.auto-start; a model may call Bpmn("file name").doStart() itself)
 * Edges hold the ids of the elements before (incomingEdges) and after (outgoingEdges) an element.
 * Each element, once its token has come, requests its event, named after the element, with data
 * {lib: "bpmn", type, graph, id, lane}; type is "start", "activity", "parallel", "exclusive", "inclusive" or "done".
 * An event brings a token to the elements after its element; an exclusive gateway chooses one of them and an
 * inclusive gateway some of them (data "to": their ids). A parallel gateway waits for all its incoming elements;
 * an inclusive gateway fires once no element before it (its "inclusive" list) holds a token.
 */
const bpmnGraphs = {};

function Bpmn(name) {
    if (!bpmnGraphs[name]) {
        bpmnGraphs[name] = new BpmnGraph(name);
    }
    return bpmnGraphs[name];
}

function BpmnGraph(name) {
    const elements = {};

    function adder(type) {
        return function (id, props) {
            props.id = id;
            props.type = type;
            elements[id] = props;
        };
    }

    function label(id) {
        return elements[id].xmlName || id;
    }

    function event(el, to) {
        const data = {lib: "bpmn", type: el.type, graph: name, id: el.id};
        if (el.lane !== undefined) {
            data.lane = el.lane;
        }
        if (to !== undefined) {
            data.to = to;
        }
        return bp.Event(to === undefined ? label(el.id) : label(el.id) + " -> " + to.map(label).join(", "), data);
    }

    /** The events that bring el a token from the element before it: those that go to el. */
    function tokens(el, source) {
        return bp.EventSet(label(source) + " -> " + label(el.id), function (e) {
            const d = e.data;
            return !!d && d.lib === "bpmn" && d.graph === name && d.id === source &&
                (d.to === undefined || d.to.indexOf(el.id) >= 0);
        });
    }

    /** While el holds a token, the inclusive gateways after it may not fire. */
    function blocked(el) {
        const gateways = (el.inclusive || []).map(function (g) {
            return g.id;
        }).filter(function (id) {
            return id !== el.id;
        });
        return bp.EventSet(label(el.id) + " holds a token", function (e) {
            const d = e.data;
            return !!d && d.lib === "bpmn" && d.graph === name && gateways.indexOf(d.id) >= 0;
        });
    }

    /** The events el may request once its tokens have come. */
    function options(el) {
        if (el.type === "exclusive") {
            return el.outgoingEdges.map(function (t) {
                return event(el, [t]);
            });
        }
        if (el.type === "inclusive") {
            let subsets = [[]];
            el.outgoingEdges.forEach(function (t) {
                subsets = subsets.concat(subsets.map(function (s) {
                    return s.concat([t]);
                }));
            });
            return subsets.slice(1).map(function (s) {
                return event(el, s);
            });
        }
        return [event(el)];
    }

    /* receive and fire make no functions: a function made in a call that has returned keeps
       the states of a b-thread's loop apart, and the state space would grow with each round. */

    /** Waits for el's token (for a parallel gateway, one from each incoming element). */
    function receive(el, from, block) {
        const first = bp.sync({waitFor: el.incomingEdges.map(from)});
        const waiting = [];
        for (let i = 0; i < el.incomingEdges.length; i++) {
            if (el.type === "parallel" && el.incomingEdges[i] !== first.data.id) {
                waiting.push(el.incomingEdges[i]);
            }
        }
        while (waiting.length > 0) {
            const next = bp.sync({waitFor: waiting.map(from), block: block});
            waiting.splice(waiting.indexOf(next.data.id), 1);
        }
    }

    /** Requests el's event; an inclusive gateway takes in more tokens meanwhile. */
    function fire(el, from, choices, block) {
        const more = el.type === "inclusive" ? el.incomingEdges.map(from) : [];
        while (bp.sync({request: choices, waitFor: more, block: block}).data.id !== el.id) {
        }
    }

    function run(el) {
        const choices = options(el);
        const block = blocked(el);
        const sets = {};
        (el.incomingEdges || []).forEach(function (s) {
            sets[s] = tokens(el, s);
        });
        const from = function (s) {
            return sets[s];
        };
        if (el.type === "start") {
            fire(el, from, choices, block);
            return;
        }
        while (true) {
            receive(el, from, block);
            fire(el, from, choices, block);
        }
    }

    this.addStartEvent = adder("start");
    this.addActivity = adder("activity");
    this.addParallelGateway = adder("parallel");
    this.addExclusiveGateway = adder("exclusive");
    this.addInclusiveGateway = adder("inclusive");
    this.addDoneEvent = adder("done");

    this.doStart = function () {
        Object.keys(elements).forEach(function (id) {
            bp.registerBThread("bpmn " + name + ": " + label(id), function () {
                run(elements[id]);
            });
        });
    };
}
