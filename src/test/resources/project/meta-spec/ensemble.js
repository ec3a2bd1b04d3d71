// Ranks a test suite (an array of runs, each an array of events): the number of distinct events it covers.
function rankingFunction(ensemble) {
    var covered = {};
    var count = 0;
    for (var i = 0; i < ensemble.length; i++) {
        for (var j = 0; j < ensemble[i].length; j++) {
            var name = String(ensemble[i][j].name);
            if (!covered[name]) {
                covered[name] = true;
                count++;
            }
        }
    }
    return count;
}
