// Writes a run as a Python script that prints its events, one line each.
function generateScript(run, script) {
    script.append("# test " + script.getScriptNumber());
    for (var i = 0; i < run.size(); i++) {
        script.append('print("' + run.get(i).name + '")');
    }
}

// Start and end of the single file (gen-scripts --single-file).
function singleFileStart(script) {
    script.append("# all the tests in one file");
}

function singleFileEnd(script) {
    script.append('print("done")');
}
