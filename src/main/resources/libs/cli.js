/*
 * cli: runs command-line programs. Summoned by //@provengo summon cli.
 * Its events are torrotro.libraries.cli.events.CLIEvent objects, actuated by CLIActuator: the command runs in
 * the project's folder ("|" separates piped commands); the test fails unless its output matches
 * expectedReturnRegexp and its exit code is one of expectedReturnCodes.
 */
const CLI = {
    /** The event of a command (an array of words, or a text split on spaces). */
    Event: function (command, expectedReturnCodes, expectedReturnRegexp, waitForInMillis) {
        const words = Array.isArray(command) ? command : String(command).split(" ");
        const codes = new java.util.ArrayList();
        (expectedReturnCodes || [0]).forEach(function (c) { codes.add(new java.lang.Double(c)); });
        return new Packages.torrotro.libraries.cli.events.CLIEvent(words, codes,
            expectedReturnRegexp || "", waitForInMillis || 60000);
    },
    /** Runs the command. */
    run: function (command, expectedReturnCodes, expectedReturnRegexp, waitForInMillis) {
        return request(CLI.Event(command, expectedReturnCodes, expectedReturnRegexp, waitForInMillis));
    }
};
