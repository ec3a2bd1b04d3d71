// combi (a note for AI code completion): combinatorial models, in spec/combies/*.combi.
// "provengo combi" lists their combinations, each the values of input and expected fields.
// Its events carry data {lib: "COMBI", action: "start" | "set" | "done", combi, field, value, expected}.
