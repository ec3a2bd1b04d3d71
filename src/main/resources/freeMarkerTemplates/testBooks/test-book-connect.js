/*
 * Joins the model's test book generator to the replay of a run (GenBookMode).
 * GenBookMode sets __pvg_testBookFunction (the generator, after this file), and per run TEST_SCENARIO (the
 * scenario being written) and TEST_BOOK_END_EVENT (played after the run's last event).
 * The generator is called with each event of the run, in order.
 */
bp.registerBThread("test-book-connect", function () {
    let e = bp.sync({waitFor: bp.all});
    while (!e.equals(TEST_BOOK_END_EVENT)) {
        __pvg_testBookFunction(e);
        e = bp.sync({waitFor: bp.all});
    }
});
