/*
 * control: controls a test run. Summoned by //@provengo summon control.
 * Its events carry lib: "Ctrl" and a verb ("sleep", "pause", "marker") with a value (ControlActuator).
 */
const Ctrl = {
    /** Waits the given milliseconds (a number, or a runtime expression such as "@{delay}"). */
    sleep: function (milliseconds) {
        return request(bp.Event("Ctrl.sleep(" + milliseconds + ")", {lib: "Ctrl", verb: "sleep", value: milliseconds}));
    },
    /** Pauses the run until <enter> is pressed (not in batch mode). */
    pause: function () {
        return request(bp.Event("Ctrl.pause", {lib: "Ctrl", verb: "pause"}));
    },
    /** Marks a step of the run in the log. */
    marker: function (value) {
        return request(bp.Event("Ctrl.marker(" + value + ")", {lib: "Ctrl", verb: "marker", value: value}));
    }
};
