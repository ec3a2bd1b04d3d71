/*
 * combies: loads the project's spec/combies/*.combi files (CombiesLibrary calls Combies.register with each file's text)
 * and runs each as a combination of the combi library (libs/combi.js).
 * A .combi file holds one combination, one line each; empty lines and lines starting with # are skipped:
 *   combi: <name>
 *   <input field>: <value>, <value>, ...
 *   (<expected field>): <value>, <value>, ...
 */
var Combies = {
    register: function (text) {
        var name = null;
        var fields = [];
        var lines = String(text).split("\n");
        for (var i = 0; i < lines.length; i++) {
            var line = lines[i].trim();
            var colon = line.indexOf(":");
            if (line === "" || line.startsWith("#")) {
                continue;
            }
            if (colon < 0) {
                throw new Error("A .combi line needs a ':': " + line);
            }
            var key = line.substring(0, colon).trim();
            var rest = line.substring(colon + 1).trim();
            var values = rest.split(",").map(function (v) {
                return v.trim();
            });
            if (key === "combi") {
                name = rest;
            } else if (key.startsWith("(") && key.endsWith(")")) {
                fields.push({name: key.substring(1, key.length - 1).trim(), values: values, expected: true});
            } else {
                fields.push({name: key, values: values, expected: false});
            }
        }
        if (name === null) {
            throw new Error("A .combi file needs a 'combi: <name>' line");
        }
        Combi.run(name, fields);
    }
};
