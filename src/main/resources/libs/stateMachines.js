/*
 * stateMachines: loaded for files ending in states.js or stateMachines.js.
 * A state machine is a b-thread that enters its states one at a time; entering a state is an event named after it.
 * Its events carry data with lib: "StateMachines", the machineName, an action ("enter", or "done" for a state
 * with no next state) and, if given, the machine's color.
 */

/**
 * stateMachine(machineName, transitions[, color]): transitions maps each state to the list of its next states;
 * the first state listed is the start. From a state, any of its next states may be entered.
 */
function stateMachine(machineName, transitions, color) {
    function enter(state) {
        const data = {lib: "StateMachines", machineName: machineName,
            action: (transitions[state] || []).length === 0 ? "done" : "enter"};
        if (color !== undefined) {
            data.color = color;
        }
        return bp.Event(state, data);
    }
    bthread(machineName, function () {
        var next = [Object.keys(transitions)[0]];
        while (next.length > 0) {
            var state = request(next.map(enter)).name;
            next = transitions[state] || [];
        }
    });
}
