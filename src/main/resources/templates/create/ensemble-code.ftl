/**
 * Ranks a candidate test suite for "provengo ensemble"; the higher, the better.
 * @param ensemble an array of runs, each an array of events.
 * @returns the number of different events the suite holds.
 */
function rankingFunction(ensemble) {
    let seen = {};
    let count = 0;
    for (let i = 0; i < ensemble.length; i++) {
        for (let j = 0; j < ensemble[i].length; j++) {
            let name = String(ensemble[i][j].name);
            if (!seen[name]) {
                seen[name] = true;
                count++;
            }
        }
    }
    return count;
}
