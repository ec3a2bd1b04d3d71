/*
 * storylines: loaded for files ending in story.js or plotlines.js.
 * A story is a b-thread that tells one session; stories run side by side, their events interleaving.
 * Its events carry data with lib: "story-lines" and highLevel (true for the story's actions, false for their ends).
 * The session's first event, "StartSession <name>", carries the session's name; the others carry the session.
 */

/** story(name, body): starts session `name` in a new b-thread, runs body(session), and ends it. */
function story(name, body) {
    bthread(name, function () {
        const session = {name: name};
        request(bp.Event("StartSession " + name, {lib: "story-lines", name: name, highLevel: true}));
        body(session);
        request(bp.Event("EndOfAction " + name, {lib: "story-lines", session: session, highLevel: false}));
    });
}

/** action(session, name[, body]): an action of the session: its event, the body's events, then "EndOfAction <name>". */
function action(session, name, body) {
    request(bp.Event(name, {lib: "story-lines", session: session, highLevel: true}));
    if (body !== undefined) {
        body();
    }
    request(bp.Event("EndOfAction " + name, {lib: "story-lines", session: session, highLevel: false}));
}
