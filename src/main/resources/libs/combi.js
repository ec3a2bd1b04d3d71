/*
 * combi: combinatorial modelling.
 * Its events carry data with lib: "COMBI", an action (start, set or done) and the combination's name (combi);
 * a set also carries the field and its value, and expected: true when the field is an expected one.
 * Each set is requested by its own event, named "<combi>: <field> = <value>", so a model can wait for or
 * block it with Any(name).
 */
var Combi = {
    start: function (combi) {
        return bp.Event(combi + ": start", {lib: "COMBI", action: "start", combi: combi});
    },

    set: function (combi, field, value, expected) {
        return bp.Event(combi + ": " + field + " = " + value,
            {lib: "COMBI", action: "set", combi: combi, field: field, value: value, expected: expected === true});
    },

    done: function (combi) {
        return bp.Event(combi + ": done", {lib: "COMBI", action: "done", combi: combi});
    },

    /**
     * Registers a b-thread that starts the combination, chooses one value of each field in turn and ends it.
     * @param combi the combination's name
     * @param fields [{name, values: [...], expected: true|false}], in order
     */
    run: function (combi, fields) {
        bthread("combi " + combi, function () {
            sync({request: Combi.start(combi)});
            for (var i = 0; i < fields.length; i++) {
                var field = fields[i];
                sync({request: field.values.map(function (v) {
                    return Combi.set(combi, field.name, v, field.expected);
                })});
            }
            sync({request: Combi.done(combi)});
        });
    }
};
